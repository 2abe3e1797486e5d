/*
 * Handles a dialog button: for any button, it calls promptConnect on the target's network with the
 * target's gateway and false.
 */
package veldenia.ambi.model;

import android.content.DialogInterface;

class RemoveClickListener implements DialogInterface.OnClickListener {

    final PasswordResetCallback2 target;

    RemoveClickListener(PasswordResetCallback2 target) {
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        target.network.promptConnect(target.gateway, false);
    }
}
