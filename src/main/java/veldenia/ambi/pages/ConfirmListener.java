/*
 * Dialog button handler that tells the network upgrade page to update its switches; which button
 * was pressed is ignored.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;

class ConfirmListener implements DialogInterface.OnClickListener {
    final NetworkUpgradePage page;

    ConfirmListener(NetworkUpgradePage page) {
        this.page = page;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.page.updateSwitches();
    }

}
