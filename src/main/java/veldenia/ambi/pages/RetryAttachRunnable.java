/*
 * Polls every 10 ms until a child view is attached to its parent, then updates the help button for
 * the target popup. The page that is current at construction is saved, and polling stops without
 * action once a different page becomes current.
 */
package veldenia.ambi.pages;

import android.view.View;
import android.view.ViewGroup;

import veldenia.ambi.util.UiUtils;

class RetryAttachRunnable implements Runnable {

    final UI ui;
    final ViewGroup parent;
    final View child;
    final PopupFragment target;

    private PopupFragment savedMode;

    RetryAttachRunnable(
            UI ui, ViewGroup parent, View child, PopupFragment target) {
        this.ui = ui;
        this.parent = parent;
        this.child = child;
        this.target = target;
        savedMode = ui.m_currentPage;
    }

    @Override
    public void run() {
        if (ui.m_currentPage == savedMode)
            // Unchanged.
            if (parent.indexOfChild(child) < 0)
                // Not attached yet, retry later.
                UiUtils.runDelayed(ui.m_activity, RetryAttachRunnable.this, 10);
            else
                // Attached.
                ui.updateHelpButton(child, target);
    }

}
