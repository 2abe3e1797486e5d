package veldenia.ambi.pages;

import android.view.View;

/**
 * Runnable built to support delayed layout.
 */
class DelayedLayoutRunnable implements Runnable {
    final float offset;
    private boolean posted;
    final FixtureControlView owner;
    final View view;

    DelayedLayoutRunnable(FixtureControlView owner, View view, float offset) {
        this.owner = owner;
        this.view = view;
        this.offset = offset;
    }

    @Override
    public void run() {
        // The first run only reposts itself to the UI thread; every later run repeats the step
        // directly, with the scale accelerated.
        if (this.posted) {
            this.owner.repeatStep(this.view, this.owner.accelerate(this.offset));
            return;
        }
        // posted is never reset.
        this.posted = true;
        this.owner.getActivity().runOnUiThread(this);
    }
}
