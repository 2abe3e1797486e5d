/*
 * Animator listener that finishes a view transition: when removeViewOnEnd is false, the end of the
 * animation removes the view from its parent, unregisters this listener and zeroes the owner's
 * timestamp; when true, it only records the end time in that timestamp.
 */
package veldenia.ambi.pages;

import android.animation.Animator;
import android.view.View;
import android.view.ViewGroup;

class FadeOutListener implements Animator.AnimatorListener {
    final View view;
    final ViewTransitioner owner;
    final boolean removeViewOnEnd;

    FadeOutListener(ViewTransitioner owner,
                    boolean removeViewOnEnd, View view)
    {
        this.owner = owner;
        this.removeViewOnEnd = removeViewOnEnd;
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (!removeViewOnEnd) {
            ViewGroup parent = (ViewGroup) this.view.getParent();
            if (parent != null){
                parent.removeView(this.view);
            }
            animation.removeListener(this);
            this.owner.timestamp = 0L;
        } else {
            this.owner.timestamp = System.currentTimeMillis();
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        // A cancel is handled exactly like a normal end.
        onAnimationEnd(animation);
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
