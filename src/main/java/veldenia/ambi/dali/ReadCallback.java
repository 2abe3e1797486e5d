/*
 * Result callback that ignores the success flag and data and posts the stored Runnable through
 * PhilipsSrDevice.runCallback, which drops a null one.
 */
package veldenia.ambi.dali;

class ReadCallback implements DaliDevice.DaliResultCallback {
    final PhilipsSrDevice device;
    final Runnable runnable;

    ReadCallback(PhilipsSrDevice dev, Runnable cb) {
        device = dev;
        runnable = cb;
    }

    @Override
    public void onResult(boolean ok, Object data) {
        PhilipsSrDevice.runCallback(device, runnable);
    }
}
