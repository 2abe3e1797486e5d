/*
 * When the dialog is confirmed, applies the text typed into its input field as the value of one
 * parameter on the owning unit page.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;
import android.widget.EditText;

import veldenia.ambi.model.Parameter;

class ConfirmTextClickListener implements DialogInterface.OnClickListener {
    final UnitPage owner;
    final EditText input;
    final Parameter target;

    ConfirmTextClickListener(UnitPage owner, EditText input, Parameter target) {
        this.owner = owner;
        this.input = input;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        String value = input.getText().toString();
        // An empty entry is ignored, so the parameter keeps its previous value.
        if (value != null && value.length() > 0) {
            owner.setParameterValue(target, value);
        }
    }
}
