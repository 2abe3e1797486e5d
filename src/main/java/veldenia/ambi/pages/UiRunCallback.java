/*
 * Takes the reconnect outcome from the network and passes it, with its connected flag, to a
 * DelayedRunnable on the activity's UI thread.
 */
package veldenia.ambi.pages;

import veldenia.ambi.model.StateListener;

class UiRunCallback implements StateListener {
    final ConfirmClickListener owner;

    UiRunCallback(ConfirmClickListener confirmClickListener) {
        this.owner = confirmClickListener;
    }

    @Override
    public void onStateChanged(boolean connected) {
        this.owner.owner.getActivity().runOnUiThread(new DelayedRunnable(this, connected));
    }
}
