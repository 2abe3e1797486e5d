/*
 * Dialog button handler that reads a name and a value from two text fields and passes them to the
 * settings page's admin login.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;
import android.widget.EditText;

import veldenia.ambi.util.UiUtils;

class RenameDialogClickListener implements DialogInterface.OnClickListener {

    final SettingsPage owner;
    final EditText nameField;
    final EditText valueField;

    RenameDialogClickListener(SettingsPage owner, EditText nameField, EditText valueField) {
        this.owner = owner;
        this.nameField = nameField;
        this.valueField = valueField;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String name = nameField.getText().toString();
        String pw = valueField.getText().toString();
        // Nothing happens unless both fields have text according to hasText, so a blank name or
        // value never reaches loginAdmin.
        if (UiUtils.hasText(name) && UiUtils.hasText(pw))
            owner.loginAdmin(name, pw);
    }
}
