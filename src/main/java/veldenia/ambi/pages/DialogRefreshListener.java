/*
 * Handles any button of a dialog by popping the owning NFC page off its parent popup, whichever
 * button was pressed.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;
import veldenia.ambi.util.UiUtils;

class DialogRefreshListener implements android.content.DialogInterface.OnClickListener {

    final DolphinNfcPage owner;

    DialogRefreshListener(DolphinNfcPage _owner) {
        owner = _owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        UiUtils.popPage(owner.getActivity(), owner.getParentPopup(), owner);
    }

}
