/*
 * Drag shadow of a view whose touch point is moved to a fixed horizontal offset.
 */
package veldenia.ambi.pages;

import android.graphics.Point;
import android.view.View;

class OffsetShadowBuilder extends View.DragShadowBuilder
{
    private final int offsetX;
    private final DragReorderHandler dragController;

    OffsetShadowBuilder(DragReorderHandler dragController, View v, int x)
    {
        super(v);
        this.offsetX = x;
        this.dragController = dragController;
    }

    @Override
    public void onProvideShadowMetrics(Point size, Point touch)
    {
        super.onProvideShadowMetrics(size, touch);
        // Runs after super, so only the default centered x is replaced and the y stays centered.
        touch.x = this.offsetX;
    }
}
