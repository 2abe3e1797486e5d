package veldenia.ambi.pages;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Watches touches on the grid and around its cells. A double tap there closes a group page;
 * closeGroup does nothing on other pages.
 */
class PageTouchListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
    final UnitGridPage page;
    private final GestureDetector detector;

    PageTouchListener(UnitGridPage page) {
        this.page = page;
        this.detector = new GestureDetector(page.getCasa(), this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        detector.onTouchEvent(event);
        // Returning false leaves scrolling and clicks to the views themselves.
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        page.closeGroup();
        return true;
    }
}
