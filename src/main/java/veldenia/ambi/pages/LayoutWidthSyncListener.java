/*
 * Gives every scene number view in a container the same minimum width, that of the widest one,
 * once layout has measured them all, then stops listening.
 */
package veldenia.ambi.pages;

import android.view.View;
import android.widget.LinearLayout;

import veldenia.regent.R;

import java.util.List;

class LayoutWidthSyncListener implements View.OnLayoutChangeListener {
    final UnitPage owner;
    final LinearLayout container;
    final List items;

    LayoutWidthSyncListener(UnitPage owner, LinearLayout container, List items){
        this.owner = owner;
        this.container = container;
        this.items = items;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Acts only on the container, and only once it holds one child per item.
        if (view == this.container && this.container.getChildCount() == this.items.size()) {
            int maxWidth = 0;
            int j = 0;
            do {
                // Once all widths are read, e.g. 40, 56 and 48 pixels give 56, every number view
                // gets that minimum and the listener removes itself.
                if (j >= this.container.getChildCount()) {
                    j = 0;
                    while (j < this.container.getChildCount()) {
                        this.container.getChildAt(j).findViewById(R.id.scene_container_number).setMinimumWidth(maxWidth);
                        j++;
                    }
                    this.container.removeOnLayoutChangeListener(this);
                    return;
                }
                View number = this.container.getChildAt(j).findViewById(R.id.scene_container_number);
                // A number not yet measured ends this pass; the listener stays registered for the
                // next layout.
                if (number.getWidth() <= 0) {
                    return;
                }

                maxWidth = Math.max(maxWidth, number.getWidth());
                j++;
            } while (true);
        }
    }
}
