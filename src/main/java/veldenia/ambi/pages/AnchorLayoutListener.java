/*
 * Places the anchor's label at a fixed offset from the anchor's image view once a layout change is
 * reported, then unregisters itself so it acts only on the first layout change.
 */
package veldenia.ambi.pages;

import android.view.View;

class AnchorLayoutListener
  implements android.view.View.OnLayoutChangeListener
{

    final int offsetX;
    final int offsetY;
    final ControlView anchor;

    AnchorLayoutListener( ControlView controlView, final int offsetX, final int i)
    {
        super();
        this.anchor = controlView;
        this.offsetX = offsetX;
        this.offsetY = i;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right,
                               int bottom, int oldLeft, int oldTop,
                               int oldRight, int oldBottom)
    {
        anchor.label.setX(anchor.imageView.getX() + offsetX);
        anchor.label.setY(anchor.imageView.getY() + offsetY);
        // Removing itself here means later layout passes no longer move the label.
        anchor.label.removeOnLayoutChangeListener(this);
    }
}
