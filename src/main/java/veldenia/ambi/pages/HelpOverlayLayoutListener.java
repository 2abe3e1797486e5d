/*
 * Gives a target view a dark rounded background once its size is known, because the corner radius
 * depends on the laid-out height.
 */
package veldenia.ambi.pages;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

class HelpOverlayLayoutListener implements View.OnLayoutChangeListener {

    final ConnectionIndicators indicators;
    final View target;

    HelpOverlayLayoutListener(ConnectionIndicators indicators, View target) {
        this.indicators = indicators;
        this.target = target;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (v == target) {
            // Half the height as radius gives fully rounded ends. A 40 px tall view gets radius
            // 20, and integer division rounds odd heights down.
            Drawable background = new GradientDrawable();
            ((GradientDrawable) background).setShape(GradientDrawable.RECTANGLE);
            ((GradientDrawable) background).setColor(0xFF101010);
            ((GradientDrawable) background).setCornerRadius(v.getHeight() / 2);
            v.setBackground(background);
            // The listener removes itself, so the background is built only on the target's first
            // layout change.
            v.removeOnLayoutChangeListener(this);
        }
    }
}
