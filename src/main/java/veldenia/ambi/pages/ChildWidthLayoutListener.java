/*
 * Measures a LinearLayout once after it is laid out and, when its children together are narrower
 * than the display, starts a PaddingAnimator on a new thread with the display width and the summed
 * child width.
 */
package veldenia.ambi.pages;

import android.view.View;
import android.widget.LinearLayout;

import veldenia.ambi.util.UiUtils;

/**
 * Layout listener that compares the children's total width with the screen width.
 */
class ChildWidthLayoutListener implements View.OnLayoutChangeListener {
    final LinearLayout layout;
    final UnitPage owner;

    ChildWidthLayoutListener(UnitPage owner, LinearLayout layout) {
        this.owner = owner;
        this.layout = layout;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oLeft, int oTop, int oRight, int oBottom) {
        if (v == this.layout) {
            // Removed before measuring so later layout passes of this view do not start another
            // animator thread.
            v.removeOnLayoutChangeListener(this);
            int width = 0;
            for (int i = 0; i < this.layout.getChildCount(); i++) {
                width += this.layout.getChildAt(i).getWidth();
            }
            int screenWidth = UiUtils.getDisplayResources((androidx.appcompat.app.AppCompatActivity) this.owner.getCasa()).getDisplayMetrics().widthPixels;
            // Example: children of 300 and 400 pixels on a 1080-pixel display sum to 700, which is
            // below 1080, so the animator starts; content as wide as the display or wider does
            // nothing.
            if (width < screenWidth) {
                new Thread(new PaddingAnimator(this, screenWidth, width)).start();
            }
        }
    }
}
