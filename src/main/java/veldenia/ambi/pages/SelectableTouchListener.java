/*
 * Routes each touch to the unit item's own handler, passing the item's root view instead of the
 * touched view.
 */
package veldenia.ambi.pages;

import android.view.MotionEvent;
import android.view.View;

class SelectableTouchListener implements View.OnTouchListener {
    final UnitView item;

    SelectableTouchListener(UnitView item) {
        this.item = item;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        item.onTouch(item.m_rootView, motionEvent);
        // Returning true marks the event as handled.
        return true;
    }

}
