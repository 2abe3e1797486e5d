/*
 * Any click on the dialog, whichever button it is, opens the network page's details view.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;

class ReloadClickListener implements DialogInterface.OnClickListener {
    final NetworkPage page;

    ReloadClickListener(NetworkPage networkPage) {
        this.page = networkPage;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.page.openDetails();
    }
}
