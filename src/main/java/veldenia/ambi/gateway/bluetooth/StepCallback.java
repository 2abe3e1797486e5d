/*
 * Callback invoked with the DeviceAction whose step has finished.
 */
package veldenia.ambi.gateway.bluetooth;

interface StepCallback {
    void onComplete(DeviceAction action);
}
