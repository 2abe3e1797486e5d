/*
 * Turns a focus gain into a click on the More page. It runs in two passes: the first re-posts
 * itself to the UI thread, and the second moves the focus state and performs the click.
 */
package veldenia.ambi.pages;

import android.view.View;

class FocusClickRunnable implements Runnable {
    final FocusChangeListener listener;
    final View view;
    private boolean posted;

    FocusClickRunnable(FocusChangeListener listener, View view) {
        this.listener = listener;
        this.view = view;
    }

    @Override
    public void run() {
        // The first run only re-posts this runnable onto the UI thread.
        if (!posted) {
            this.posted = true;
            this.listener.page.getCasa().runOnUiThread(this);
            return;
        }
        // The current focus view and id are saved as the secondary ones and then cleared, with the
        // id set to -1. NetworkSetupCallback copies them back if setup fails.
        this.listener.page.secondaryFocusView = this.listener.page.focusView;
        MorePage.secondaryFocusId = MorePage.lastFocusId;
        this.listener.page.focusView = null;
        MorePage.lastFocusId = -1;
        // The click is skipped once the activity is destroyed or finishing, but the focus state
        // above has already moved by then.
        if (!this.listener.page.getCasa().isDestroyedOrFinishing()) {
            this.listener.page.onClick(this.view);
        }

    }
}
