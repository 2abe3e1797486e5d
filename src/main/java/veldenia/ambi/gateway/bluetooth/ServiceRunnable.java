/*
 * Defers a call to the owner device's onReset until the runnable is executed.
 */
package veldenia.ambi.gateway.bluetooth;

class ServiceRunnable implements Runnable {
    final BluetoothGatewayDevice owner;

    ServiceRunnable(BluetoothGatewayDevice owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.onReset();
    }
}
