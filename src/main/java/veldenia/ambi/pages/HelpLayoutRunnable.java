package veldenia.ambi.pages;

import android.view.ViewGroup;

/**
 * Places an overlay help (a page's popup) next to its target once the overlay has been laid out.
 */
class HelpLayoutRunnable implements Runnable {
    final HelpFragment owner;

    HelpLayoutRunnable(HelpFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.targetPage.placeArrow((ViewGroup) owner.helpView, owner.targetView, owner.targetRect);
    }
}
