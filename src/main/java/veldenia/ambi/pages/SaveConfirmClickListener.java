/*
 * On confirmation, sends the feedback page's data using the values captured at construction plus
 * the state of the detail toggle, read at click time.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;

class SaveConfirmClickListener implements DialogInterface.OnClickListener {
    SaveConfirmClickListener(FeedbackPage owner, boolean sendLogs, String name, String email) {
        this.owner = owner;
        // The constructor's name and email arguments are stored as networkName and
        // networkDescription and passed to send in that order.
        this.networkName = name;
        this.networkDescription = email;
        this.enabled = sendLogs;
    }
    @Override
    public void onClick(DialogInterface dialog, int id) {
        owner.send(enabled, owner.detailToggle.isChecked(), networkName, networkDescription);
    }
    final FeedbackPage owner;
    final String networkName;
    final String networkDescription;
    final boolean enabled;
}
