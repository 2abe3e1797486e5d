/*
 * Callback that takes a device action.
 */
package veldenia.ambi.gateway.bluetooth;

interface RequestCallback
{
    void onRequest(DeviceAction r);
}
