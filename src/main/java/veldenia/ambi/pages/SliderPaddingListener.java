/*
 * One-shot layout listener that removes itself from the level bar on the first layout. It then
 * insets the level label at its start and the value label at its end by half the thumb's width.
 */
package veldenia.ambi.pages;

import android.view.View;

class SliderPaddingListener implements View.OnLayoutChangeListener
{
    final FixtureControlView slider;

    SliderPaddingListener(FixtureControlView owner)
    {
        this.slider = owner;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        slider.levelBar.removeOnLayoutChangeListener(this);
        // For example, a thumb 48 pixels wide gives 24 pixels of start padding on the level label
        // and 24 pixels of end padding on the value label.
        int pad = slider.thumb.getBounds().width() / 2;
        slider.levelLabel.setPaddingRelative(pad, 0, 0, 0);
        slider.valueLabel.setPaddingRelative(0, 0, pad, 0);
    }
}
