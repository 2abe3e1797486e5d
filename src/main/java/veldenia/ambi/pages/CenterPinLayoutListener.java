/*
 * Sizes and styles the center pin to match the level bar's thumb once that bar has been laid out,
 * then brings the bar to the front. It unregisters itself on its first call from levelBar, so the
 * work runs a single time.
 */
package veldenia.ambi.pages;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import veldenia.regent.R;

class CenterPinLayoutListener implements View.OnLayoutChangeListener
{
    private final FixtureControlView page;
    private final View pinView;

    CenterPinLayoutListener(FixtureControlView page, View pinView)
    {
        this.page = page;
        this.pinView = pinView;
    }

    @Override
    public void onLayoutChange(
            View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        // Layout changes reported for any other view are ignored and leave the listener
        // registered.
        if (v != this.page.levelBar)
            return;

        this.page.levelBar.removeOnLayoutChangeListener(this);

        View centerPin = this.pinView.findViewById(R.id.center_pin);
        int diameter = this.page.thumb.getBounds().width();
        centerPin.getLayoutParams().height = diameter;
        centerPin.getLayoutParams().width = diameter;
        centerPin.setVisibility(View.VISIBLE);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.RECTANGLE);
        circle.setColor(Color.WHITE);
        // Half the thumb width rounds the square into a circle: a 25 px thumb gives a 12 px radius
        // after integer division.
        circle.setCornerRadius(diameter / 2);
        circle.setStroke(1, Color.BLACK);
        centerPin.setBackground(circle);

        // Raising the bar keeps the thumb drawn above the pin.
        this.page.levelBar.bringToFront();
    }
}
