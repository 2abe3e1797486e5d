package veldenia.ambi.gateway.cloud;

import android.content.DialogInterface;

/**
 * Retry in the no-network dialog runs the action again, which checks the network anew.
 */
class NoNetworkRetryListener implements DialogInterface.OnClickListener {
    final CloudConnector connector;
    final ConnectionAction action;

    NoNetworkRetryListener(CloudConnector connector, ConnectionAction action) {
        this.connector = connector;
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        connector.runAction(action);
    }
}
