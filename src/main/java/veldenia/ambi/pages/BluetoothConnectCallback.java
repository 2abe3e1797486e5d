package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;

/**
 * Result of the blink command sent to the device. Once the device blinks, the blinker's dialog is
 * shown on the UI thread; its buttons stop the blinking again.
 */
class BluetoothConnectCallback implements ResultListener, Runnable {
    final LampBlinker owner;

    BluetoothConnectCallback(LampBlinker owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(boolean result) {
        if (result) {
            this.owner.activity.runOnUiThread(this);
        }
    }

    @Override
    public void run() {
        this.owner.showNameDialog();
    }
}
