package veldenia.ambi.pages;

import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

/**
 * Closes the unpair page a moment after a successful unpair, so the success text can be read. The
 * first run waits on its own thread and then posts this runnable to the UI thread.
 */
class UnpairDoneRunnable implements Runnable {
    private boolean waited;
    final UnpairPage page;

    UnpairDoneRunnable(UnpairPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        if (!waited) {
            waited = true;
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                CasaLog.info(page + "unpair done wait interrupted");
            }
            page.getCasa().runOnUiThread(this);
            return;
        }
        // A paused page was already left; later threads of the same success find it paused too.
        if (!page.destroyed)
            UiUtils.closePage(page.getCasa(), page.getParentPopup(), page);
    }
}
