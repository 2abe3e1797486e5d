/*
 * Dialog click handler that, for any button, runs the gateway access check on the callback's
 * network with the callback's own result listener.
 */
package veldenia.ambi.model;

import android.content.DialogInterface;

class RestoreClickListener implements DialogInterface.OnClickListener {
    final RestoreAccessAuthCallback owner;

    RestoreClickListener(RestoreAccessAuthCallback callback) {
        owner = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.network.checkGatewayAccess(owner.callback);
    }
}
