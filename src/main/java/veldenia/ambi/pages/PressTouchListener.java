/*
 * Keeps the control view's repeating flag true while its plus or minus button is held down and
 * clears it on release or cancel; touches on other views are ignored.
 */
package veldenia.ambi.pages;

import android.view.MotionEvent;
import android.view.View;

class PressTouchListener implements View.OnTouchListener {
    final FixtureControlView page;
    PressTouchListener(FixtureControlView page) {
        this.page = page;
    }
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (view != page.plusButton && view != page.minusButton)
            return false;
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                page.repeating = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                page.repeating = false;
                break;
        }
        // Returning false leaves the event unconsumed, so the buttons keep their normal touch
        // handling.
        return false;
    }
}
