/*
 * Scrolls a view vertically to the owner page's pendingScroll offset and logs it. The offset is
 * read when the runnable executes, not when it is created.
 */
package veldenia.ambi.pages;

import android.view.View;

import veldenia.ambi.util.CasaLog;

class ScrollToRunnable implements Runnable {
    ScrollToRunnable(PopupFragment owner, View view) {
        this.owner = owner;
        this.scrollView = view;
    }
    @Override
    public void run() {
        scrollView.scrollTo(0, owner.pendingScroll);
        CasaLog.info("scrolled to " + owner.pendingScroll);
    }
    final PopupFragment owner;
    final View scrollView;
}
