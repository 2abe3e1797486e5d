package veldenia.ambi.pages;

import android.content.DialogInterface;
import android.view.View;

/**
 * Confirms forgetting a network: it is removed from this device only, together with its row.
 */
class ForgetNetworkListener implements DialogInterface.OnClickListener {
    final NetworkListPage page;
    final View row;

    ForgetNetworkListener(NetworkListPage page, View row) {
        this.page = page;
        this.row = row;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        page.removeNetwork(row);
    }
}
