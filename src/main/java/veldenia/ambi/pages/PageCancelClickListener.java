/*
 * Calls resetApp on the settings page whenever the dialog button it is attached to is pressed,
 * whichever button that is.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;

class PageCancelClickListener implements DialogInterface.OnClickListener {

    final SettingsPage page;

    PageCancelClickListener(SettingsPage page) {
        this.page = page;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        page.resetApp();
    }
}
