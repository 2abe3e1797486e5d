package veldenia.ambi.pages;

import android.view.View;

/**
 * Redraws a unit view without animation when its root view changes size, since the level bar and
 * the pin are placed from the measured sizes.
 */
class RootLayoutListener implements View.OnLayoutChangeListener {
    final UnitView view;

    RootLayoutListener(UnitView view) {
        this.view = view;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (v == view.m_rootView && (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop))
            view.updateView(false);
    }
}
