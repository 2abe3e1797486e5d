/*
 * Clears the owner's name field when a touch is released over the clear icon at the field's right
 * edge. The event is never consumed, so the view's own touch handling still runs.
 */
package veldenia.ambi.pages;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

class ClearTextTouchListener implements View.OnTouchListener {
    final Drawable clearIcon;
    final boolean clearEnabled;
    final UnitGridPage owner;

    ClearTextTouchListener(UnitGridPage owner, Drawable icon, boolean enabled) {
        this.owner = owner;
        clearIcon = icon;
        clearEnabled = enabled;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && clearIcon != null && owner.nameEdit != null) {
            // The icon's hit zone starts 10 px left of the right padding plus the icon width. For
            // example, a width of 400, padding of 16 and an icon of 48 give 326.
            int iconStart = v.getWidth() - v.getPaddingRight() - 10 - clearIcon.getIntrinsicWidth();
            if (event.getX() > iconStart && clearEnabled) {
                owner.nameEdit.setText("");
            }
        }
        return false;
    }
}
