/*
 * Forwards each network state change, with its flag, to the conflict checker's activity UI thread
 * as a deferred refresh task.
 */
package veldenia.ambi.pages;

import veldenia.ambi.model.StateListener;

class UiRefreshListener implements StateListener {
    final NewGatewayClickListener owner;

    UiRefreshListener(NewGatewayClickListener clickListener) {
        owner = clickListener;
    }

    @Override
    public void onStateChanged(boolean ok) {
        owner.owner.getActivity().runOnUiThread(new DeferredRefreshTask(this, ok));
    }
}
