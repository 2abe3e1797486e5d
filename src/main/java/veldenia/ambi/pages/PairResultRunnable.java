/*
 * Applies one pairing result: it stops the progress cell's animation when there is a cell, reports
 * success to the page through onPaired, and logs either outcome. In both cases it then moves on
 * with addNextDevice.
 */
package veldenia.ambi.pages;

import veldenia.ambi.util.CasaLog;

class PairResultRunnable implements Runnable
{
    final PairingResultHandler listener;
    final boolean success;

    PairResultRunnable(PairingResultHandler listener, boolean success)
    {
        this.listener = listener;
        this.success = success;
    }

    @Override
    public void run()
    {
        if (this.listener.progress != null) this.listener.progress.stopAnimation();
        if (this.success)
        {
            CasaLog.info("paired unit " + this.listener.unit);
            listener.page.onPaired(listener.unit);
        }
        else CasaLog.info("failed to pair " + this.listener.unit);
        listener.page.addNextDevice();
    }
}
