/*
 * Dialog click handler that, for whichever button it is attached to, ends the hub's pending
 * connect by calling finishConnect with the stored callback and false.
 */
package veldenia.ambi.model;

import android.content.DialogInterface;

import veldenia.ambi.gateway.bluetooth.ResultListener;

class CancelConnectListener implements DialogInterface.OnClickListener {
    final Network2 hub;
    final ResultListener callback;

    CancelConnectListener(Network2 hub, ResultListener callback) {
        this.hub = hub;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        hub.finishConnect(callback, false);
    }
}
