package veldenia.ambi.pages;

import android.view.View;
import android.view.ViewGroup;

/**
 * Raises a help button put back into its container once the container is laid out again, then
 * removes itself.
 */
class HelpReattachListener implements View.OnLayoutChangeListener {
    final UI ui;
    final View help;

    HelpReattachListener(UI ui, View help) {
        this.ui = ui;
        this.help = help;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        v.removeOnLayoutChangeListener(this);
        if (((ViewGroup) v).indexOfChild(help) >= 0) {
            help.bringToFront();
            if (ui.m_currentPage != null) {
                ui.updateHelpButton(help, ui.m_currentPage);
            }
        }
    }
}
