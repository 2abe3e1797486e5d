package veldenia.ambi.pages;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * OK of the new group dialog: selects the group with the typed name, creating it if needed.
 */
class NameInputConfirmListener implements DialogInterface.OnClickListener {
    final PairingPage page;
    final EditText field;

    NameInputConfirmListener(PairingPage page, EditText field) {
        this.page = page;
        this.field = field;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        page.selectOrCreateGroup(field.getText().toString());
    }
}
