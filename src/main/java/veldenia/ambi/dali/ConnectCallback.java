package veldenia.ambi.dali;

/**
 * Callback to complete connection process. Reports the result; executes the progress callback.
 */
class ConnectCallback implements DaliDevice.DaliResultCallback {
    final OtiDriver device;
    final Runnable onDone;

    ConnectCallback(OtiDriver device, Runnable cb) {
        this.device = device;
        this.onDone = cb;
    }

    @Override
    public void onResult(boolean ok, Object data) {
        // Null data counts as failure even when ok is true.
        if (data == null || !ok) {
            device.listener.onErased(device.device);
        } else {
            device.reportStatus();
        }
        // onDone runs on the executor after both success and failure.
        device.runOnExecutor(onDone);
    }
}
