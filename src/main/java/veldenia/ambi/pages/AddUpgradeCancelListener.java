/*
 * Handles a dialog button by logging the cancel and clearing the list passed in, whichever button
 * was pressed; the caller's own list object ends up empty.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;

import veldenia.ambi.util.CasaLog;

import java.util.List;

class AddUpgradeCancelListener implements DialogInterface.OnClickListener {
    final NetworkSetupPage owner;
    final List list;

    AddUpgradeCancelListener(final NetworkSetupPage owner, final List list) {
        this.owner = owner;
        this.list = list;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CasaLog.info("addupgraded cancel");
        this.list.clear();
    }
}
