package veldenia.ambi.pages;

import android.view.View;
import android.view.ViewGroup;

/**
 * Puts the resume button back into the main layout when a layout pass has dropped it, for as long
 * as the page shows the button. Once the button is hidden the listener removes itself.
 */
class ResumeButtonLayoutListener implements View.OnLayoutChangeListener {
    final UnitGridPage page;
    final View button;

    ResumeButtonLayoutListener(UnitGridPage page, View button) {
        this.page = page;
        this.button = button;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (!page.resumeButtonShown) {
            v.removeOnLayoutChangeListener(this);
            return;
        }
        // Index 0 keeps it beneath the layout's other children, as when it was first added.
        if (button.getParent() == null)
            ((ViewGroup) v).addView(button, 0);
    }
}
