/*
 * Defers a status request, calling requestStatus on the request's device when the runnable is
 * executed.
 */
package veldenia.ambi.gateway.bluetooth;

class StateRunnable implements Runnable {
    final EnableStateNotifyOperation owner;
    final DeviceAction request;

    StateRunnable(EnableStateNotifyOperation owner, DeviceAction request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public void run() {
        request.device.requestStatus();
    }
}
