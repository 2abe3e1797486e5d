/*
 * Saves the text from the rename dialog as a raw label on the control, either on the owner's
 * fixture or, when there is none, on each unit in the target list. For push button and button
 * controls a second field holds a value stored with setLabel. Both on-screen labels are updated
 * afterwards.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import veldenia.ambi.model.FixtureControlType;
import veldenia.ambi.model.Unit;

/**
 * Listener for saving a custom name on the fixture or unit.
 */
class SaveNameDialogListener implements DialogInterface.OnClickListener {
    final EditText colorField;
    final FixtureControlView owner;
    final EditText nameField;
    final TextView label;
    final List targets;

    SaveNameDialogListener(FixtureControlView owner, EditText nameField, EditText colorField, List targets, TextView label) {
        this.owner = owner;
        this.nameField = nameField;
        this.colorField = colorField;
        this.targets = targets;
        this.label = label;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        String name = this.nameField.getText().toString();
        // Only push button and button control types read the second field; for all other types
        // setOnColor stays null and setLabel is never called.
        boolean isColor = this.owner.control.getControlType() == FixtureControlType.FixtureControlTypePushButton || this.owner.control.getControlType() == FixtureControlType.FixtureControlTypeButton;
        String setOnColor = null;
        if (isColor) {
            setOnColor = this.colorField.getText().toString();
        }
        // A set fixture takes precedence; the targets list is used only when fixture is null, and
        // its elements are cast to Unit.
        if (this.owner.fixture != null) {
            this.owner.fixture.setLabelRaw(name, this.owner.control);
            if (isColor) {
                this.owner.fixture.setLabel(setOnColor, this.owner.control);
            }
        } else {
            for (Unit unit : (List<Unit>) this.targets) {
                unit.setLabelRaw(name, this.owner.control);
                if (isColor) {
                    unit.setLabel(setOnColor, this.owner.control);
                }
            }
        }
        // The label shows the typed name in both branches, even when targets is empty.
        this.label.setText(name);
        if (isColor) {
            this.owner.colorLabel.setText(setOnColor);
        }
    }
}
