/*
 * Cancel handler of the restore-access failure dialog: it hands the owner's callback and the
 * stored success flag, which is false when built in the failure branch, on to promptConnect,
 * whatever button index arrives.
 */
package veldenia.ambi.model;

import android.content.DialogInterface;

class RestoreAccessClickListener implements DialogInterface.OnClickListener {
    final RestoreAccessAuthCallback owner;
    final boolean success;

    RestoreAccessClickListener(RestoreAccessAuthCallback owner, boolean success) {
        this.owner = owner;
        this.success = success;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.network.promptConnect(owner.callback, success);
    }
}
