/*
 * Parses the typed text as a float and passes it to the view's setLevelFromValue. Text that does
 * not parse is ignored, leaving the level unchanged.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;
import android.widget.EditText;

class FloatInputListener implements DialogInterface.OnClickListener {
    final FixtureControlView owner;
    final EditText input;

    FloatInputListener(FixtureControlView owner, EditText input) {
        this.owner = owner;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String text = input.getText().toString();

        try {
            float f = Float.parseFloat(text);
            owner.setLevelFromValue(f);
        } catch (NumberFormatException e) {
        }
    }
}
