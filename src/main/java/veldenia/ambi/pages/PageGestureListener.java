/*
 * Gesture callbacks for the dimmer view: a down event resets its touch tracking, and a confirmed
 * single tap closes the UI sheet.
 */
package veldenia.ambi.pages;

import android.view.GestureDetector;
import android.view.MotionEvent;

class PageGestureListener extends GestureDetector.SimpleOnGestureListener {
    final DimmerView page;

    PageGestureListener(DimmerView dimmerView) {
        page = dimmerView;
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        // Last and start positions both take the down point and the offsets reset to zero, so each
        // gesture is measured from where it began.
        page.lastX = motionEvent.getX();
        page.startX = motionEvent.getX();
        page.lastY = motionEvent.getY();
        page.startY = motionEvent.getY();
        page.touchOffsetX = 0.0f;
        page.touchOffsetY = 0.0f;
        page.touchStarted = false;
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        page.casa.getUi().closeSheet();
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        // Consumes the tap-up without acting; the sheet is closed in onSingleTapConfirmed instead.
        return true;
    }
}
