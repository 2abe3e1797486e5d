/*
 * Reacts to a state change while restoring network access. When the state is true and the stored
 * id equals the network's current revision, an admin goes straight to the gateway access check. A
 * non-admin sees a dialog whose button leads back to the connect prompt. Any other outcome returns
 * to the connect prompt at once.
 */
package veldenia.ambi.model;

import android.content.DialogInterface;

import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

class RestoreAccessCallback implements StateListener {
    final Network2 owner;
    final int networkId;
    final ResultListener connection;

    RestoreAccessCallback(Network2 owner, int networkId, ResultListener connection) {
        this.owner = owner;
        this.networkId = networkId;
        this.connection = connection;
    }

    @Override
    public void onStateChanged(boolean state) {
        // A revision change after this callback was created therefore sends the user to the
        // connect prompt.
        if(state && networkId == owner.getRevision()) {
            if(owner.isAdmin()) {
                owner.checkGatewayAccess(connection);
            } else {
                int title = R.string.network_restoreAccess_adminRequired;
                DialogInterface.OnClickListener listener = new AdminRequiredClickListener(this);
                // Closes any open dialog before showing this one.
                UiUtils.closeDialog();
                UiUtils.showDialog(owner.getActivity(), "RestoreAccess1", title, R.string.btn_ok, listener, -1, null);
            }
        } else {
            owner.promptConnect(connection, false);
        }
    }
}
