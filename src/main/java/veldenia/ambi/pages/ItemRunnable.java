/*
 * Sets a unit state as the dimmer view's target on the UI thread, so it can be started from the
 * view's background handler. posted stays true after the first run, so later runs set the target
 * directly.
 */
package veldenia.ambi.pages;

import veldenia.ambi.model.UnitState;

class ItemRunnable implements Runnable {
    final UnitState item;
    final DimmerView page;
    private boolean posted;

    ItemRunnable(DimmerView dimmerView, UnitState item) {
        this.page = dimmerView;
        this.item = item;
    }

    @Override
    public void run() {
        // The first call only re-posts this runnable onto the UI thread.
        if (!this.posted) {
            this.posted = true;
            this.page.getActivity().runOnUiThread(this);
            return;
        }
        this.page.setTarget(this.item);
    }
}
