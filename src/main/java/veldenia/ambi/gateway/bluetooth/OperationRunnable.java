/*
 * Defers a call to onIdle on the request's device, wrapped as a Runnable so it runs whenever it is
 * executed.
 */
package veldenia.ambi.gateway.bluetooth;

class OperationRunnable implements Runnable {
    final EnableStateNotifyOperation owner;
    final DeviceAction request;

    OperationRunnable(EnableStateNotifyOperation owner, DeviceAction request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public void run() {
        request.device.onIdle();
    }
}
