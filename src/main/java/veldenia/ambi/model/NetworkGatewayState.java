/*
 * Whether the gateway is disabled, on another device, or on this one.
 */
package veldenia.ambi.model;

public enum NetworkGatewayState {
    NetworkGatewayDisabled,
    NetworkGatewayEnabledOnOtherDevice,
    NetworkGatewayEnabledOnThisDevice
}
