/*
 * Connection phases of a gateway. GatewayManager reports GatewayStateInactive when no Bluetooth
 * gateway is set.
 */
package veldenia.ambi.connection;

public enum GatewayState {
    GatewayStateInactive,
    GatewayStateAccessDenied,
    GatewayStateDisconnected,
    GatewayStateConnecting,
    GatewayStateConnected,
    GatewayStateAuthenticated,
    GatewayStateSynchronizing,
    GatewayStateConflict,
    GatewayStateIdle
}
