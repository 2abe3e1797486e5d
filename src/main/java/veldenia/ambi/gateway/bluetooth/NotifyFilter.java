/*
 * Decides whether a device event matches a given pending action.
 */
package veldenia.ambi.gateway.bluetooth;

interface NotifyFilter
{
    boolean matches(DeviceAction request, DeviceEvent change);
}
