/*
 * Runs on the UI thread: disables selection and adds the next pending device.
 */
package veldenia.ambi.pages;

class RefreshTask implements Runnable {
    final BluetoothScanCallback owner;

    RefreshTask(BluetoothScanCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.owner.setSelectEnabled(false);
        owner.owner.addNextDevice();
    }
}
