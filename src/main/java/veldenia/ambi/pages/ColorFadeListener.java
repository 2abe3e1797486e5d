/*
 * Keeps the color wheel's cursor fill in step with an animated cursor move. On each frame it reads
 * the animated X and Y values and recolors the cursor's GradientDrawable background. It uses the
 * fixed final color once the target point is reached, and otherwise a color picked at the current
 * position.
 */
package veldenia.ambi.pages;

import android.animation.ValueAnimator;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;

class ColorFadeListener implements ValueAnimator.AnimatorUpdateListener
{
    final ColorWheel owner;
    final PointF target;
    final int color;
    ColorFadeListener(ColorWheel owner, PointF target, int color)
    {
        this.owner = owner;
        this.target = target;
        this.color = color;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation)
    {
        // Frames are ignored while the owner is in xyMode, which leaves the cursor color
        // untouched.
        if (owner.xyMode) return;
        float x = (float)animation.getAnimatedValue("X");
        float y = (float)animation.getAnimatedValue("Y");
        // This is an exact float comparison with the target point, so the stored color is used
        // only when the frame lands precisely on it.
        if (x == target.x && y == target.y)
        {
            ((GradientDrawable)owner.cursor.getBackground()).setColor(
                    color);
        }
        else
        {
            // Adding half the thumb size turns the cursor's top-left position into its center.
            // That center is then normalized against the origin and inner size to give the
            // fractions pickColor takes.
            int newColor = owner.pickColor(
                    (x + owner.thumbSize / 2 - owner.getOriginX()) / owner.getInnerWidth(),
                    (y + owner.thumbSize / 2 - owner.getOriginY()) / owner.getInnerHeight(), null);
            ((GradientDrawable)owner.cursor.getBackground()).setColor(
                    newColor);
        }
    }
}
