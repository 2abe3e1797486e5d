/*
 * Starts the upgrade on its page whenever any dialog button is clicked, since the which index is
 * ignored.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;

class DialogButtonListener implements DialogInterface.OnClickListener
{
    final ExtendedUpgradePage dialog;

    DialogButtonListener(ExtendedUpgradePage dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        this.dialog.startUpgrade();
    }
}
