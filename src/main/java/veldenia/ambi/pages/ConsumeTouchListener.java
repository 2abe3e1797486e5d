/*
 * Touch listener that consumes every touch event on the view it is attached to.
 */
package veldenia.ambi.pages;

import android.view.MotionEvent;
import android.view.View;

class ConsumeTouchListener implements View.OnTouchListener {
    final PageActionBar owner;

    ConsumeTouchListener(PageActionBar _owner) {
        owner = _owner;
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        // Returning true marks the event handled, so the view's own touch handling never runs.
        return true;
    }
}
