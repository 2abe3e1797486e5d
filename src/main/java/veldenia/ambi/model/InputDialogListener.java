/*
 * Dialog button handler that reads the text field when a button is pressed. Empty text leads to
 * fetchOrWithScreenName with false, with the keyboard left as it is. Any other text hides the
 * keyboard and is passed to fetchOrRename with the stored listener.
 */
package veldenia.ambi.model;

import android.content.DialogInterface;
import android.widget.EditText;

import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.util.UiUtils;

class InputDialogListener implements DialogInterface.OnClickListener {
    final ResultListener device;
    final EditText input;
    final Network2 owner;

    InputDialogListener(Network2 owner, EditText input, ResultListener device) {
        super();
        this.owner = owner;
        this.input = input;
        this.device = device;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String inputName = input.getText().toString();
        // Whitespace counts as text, so "  " is passed on as a name.
        if (inputName == null || inputName.length() <= 0) {
            owner.fetchOrWithScreenName(device, false);
        } else {
            UiUtils.hideKeyboard();
            owner.fetchOrRename(inputName, device);
        }
    }
}
