/*
 * Starts a fade-in animation on the container's next layout after the view has been added, and
 * keeps the view on top.
 */
package veldenia.ambi.pages;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;

class FadeInLayoutListener implements View.OnLayoutChangeListener {
    private boolean listening = false;

    FadeInLayoutListener(ViewTransitioner owner, ObjectAnimator fadeInAnimator, ViewGroup container, View view) {
        this.owner = owner;
        fadeIn = fadeInAnimator;
        this.container = container;
        this.view = view;
        listening = true;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The first layout change starts the fade and the next one unregisters this listener, so
        // the animator is started only once per listener. The view is brought to front on every
        // call.
        if (listening) {
            listening = false;
            fadeIn.start();
        } else {
            this.container.removeOnLayoutChangeListener(this);
        }
        this.view.bringToFront();
    }

    final ObjectAnimator fadeIn;
    final ViewGroup container;
    final View view;
    final ViewTransitioner owner;
}
