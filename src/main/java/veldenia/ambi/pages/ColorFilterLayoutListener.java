/*
 * Styles the level bar and tints its thumb after the bar's first layout, then stops listening.
 * Layout changes from any other view are ignored.
 */
package veldenia.ambi.pages;

import android.graphics.LightingColorFilter;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

class ColorFilterLayoutListener implements View.OnLayoutChangeListener
{
    final FixtureControlView host;

    ColorFilterLayoutListener(FixtureControlView host)
    {
        this.host = host;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        if (v == host.levelBar)
        {
            // Removing the listener first makes the styling run once, on the first layout of
            // levelBar.
            host.levelBar.removeOnLayoutChangeListener(this);

            // The LightingColorFilter below has multiply 0 and add highlightColor, so every
            // pixel's RGB becomes highlightColor. host.thumb must be a StateListDrawable or the
            // cast throws.
            UiUtils.styleView(host.getActivity(), host.levelBar);
            // Tint the thumb with the highlight colour
            int highlightColor = UiUtils.getResources((AppCompatActivity) host.getActivity()).getColor(R.color.secondaryhighlight);
            ((StateListDrawable) host.thumb).setColorFilter(new LightingColorFilter(0x000000, highlightColor));
        }
    }
}
