/*
 * Dialog click handler that runs its stored ConnectionAction with connected set to false,
 * whichever button it is attached to, so the action takes its not-connected path.
 */
package veldenia.ambi.gateway.cloud;

import android.content.DialogInterface;

class ConfirmDialogListener implements DialogInterface.OnClickListener {
    ConfirmDialogListener(CloudConnector connector, ConnectionAction action) {
        this.connector = connector;
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        action.execute(false);
    }

    final CloudConnector connector;
    final ConnectionAction action;
}
