package veldenia.ambi.pages;

import android.view.View;

// Places the label of a ControlView at an offset from its image view on the label's first layout,
// then removes itself.
class OffsetLayoutListener implements View.OnLayoutChangeListener {
    final ControlView target;
    final int offsetX;
    final int offsetY;

    OffsetLayoutListener(ControlView target, int offsetX, int offsetY) {
        this.target = target;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only the label's layout counts. Removing the listener after the first run keeps later
        // layouts from moving the label again.
        if(v == target.label) {
            target.label.setX(target.imageView.getX() + offsetX);
            target.label.setY(target.imageView.getY() + offsetY);
            target.label.removeOnLayoutChangeListener(this);
        }
    }
}
