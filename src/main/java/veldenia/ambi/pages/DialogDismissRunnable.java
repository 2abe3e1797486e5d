/*
 * Cancels a dimmer view's dialog in two hops, so it can be started from another thread's handler;
 * the second run, on the UI thread, cancels the dialog and logs it.
 */
package veldenia.ambi.pages;

import android.app.Dialog;

import veldenia.ambi.util.CasaLog;

class DialogDismissRunnable implements Runnable {
    final Dialog dialog;
    final DimmerView page;
    /**
     * Stays true after the first run, so any later run cancels at once. runOnUiThread runs the
     * task at once when already on the UI thread, so a first run there cancels the dialog
     * synchronously.
     */
    private boolean posted;

    DialogDismissRunnable(DimmerView dimmerView, Dialog dialog) {
        this.page = dimmerView;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        // The first call only re-posts this runnable onto the UI thread.
        if (!this.posted) {
            this.posted = true;
            this.page.getActivity().runOnUiThread(this);
            return;
        }
        this.dialog.cancel();
        CasaLog.info(this.page + " cancelled");
    }
}
