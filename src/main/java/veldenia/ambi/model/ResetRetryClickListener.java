/*
 * Retry button handler for a failed password reset: it asks the owner's network to request the
 * reset again with the owner's gateway listener, ignoring the dialog and button arguments.
 */
package veldenia.ambi.model;

import android.content.DialogInterface;

class ResetRetryClickListener implements DialogInterface.OnClickListener {

    final PasswordResetCallback2 owner;

    ResetRetryClickListener(PasswordResetCallback2 callback) {
        this.owner = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.owner.network.requestPasswordReset(this.owner.gateway);
    }
}
