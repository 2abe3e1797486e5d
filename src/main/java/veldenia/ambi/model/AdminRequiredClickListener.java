/*
 * Handles a click on the admin-required dialog by returning to the network's connect prompt with
 * the callback's stored connection and false, whichever button was pressed.
 */
package veldenia.ambi.model;

import android.content.DialogInterface;

class AdminRequiredClickListener implements DialogInterface.OnClickListener {
    final RestoreAccessCallback owner;

    AdminRequiredClickListener(RestoreAccessCallback callback) {
        owner = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.owner.promptConnect(owner.connection, false);
    }
}
