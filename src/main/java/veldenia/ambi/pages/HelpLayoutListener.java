package veldenia.ambi.pages;

import android.view.View;
import android.view.ViewGroup;

/**
 * Waits for the container's first layout with the help button in it, then raises the button above
 * the pages, shows it only if the current page offers help, and removes itself.
 */
class HelpLayoutListener implements View.OnLayoutChangeListener {
    final UI ui;
    final View help;

    HelpLayoutListener(UI ui, View help) {
        this.ui = ui;
        this.help = help;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The help view is added later, from a posted runnable, so earlier layouts are skipped.
        if (((ViewGroup) v).indexOfChild(help) < 0) {
            return;
        }
        v.removeOnLayoutChangeListener(this);
        help.bringToFront();
        if (ui.m_currentPage != null) {
            ui.updateHelpButton(help, ui.m_currentPage);
        }
    }
}
