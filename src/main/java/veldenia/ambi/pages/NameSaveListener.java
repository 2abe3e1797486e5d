/*
 * OK handler for a dialog that reads the name from the text field, applies it to a circadian
 * profile and saves it through the edit page.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;
import android.widget.EditText;

import veldenia.ambi.model.CircadianProfile;

class NameSaveListener implements android.content.DialogInterface.OnClickListener {
    final CircadianEditPage owner;
    final EditText nameField;
    final boolean createNew;
    final CircadianProfile unit;

    NameSaveListener(CircadianEditPage _owner, EditText _field, boolean _createNew, CircadianProfile _unit) {
        owner = _owner;
        nameField = _field;
        createNew = _createNew;
        unit = _unit;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final String name = nameField.getText().toString();

        // With createNew true, the given profile itself is renamed and not added to the network,
        // and a null profile means nothing happens. Otherwise a copy of the given profile, reset
        // to id 0 and revision 1, or a fresh profile for the page's network when none is given, is
        // added to the network before saving.
        CircadianProfile p;
        if (createNew) {
            p = unit;
        } else if (unit != null) {
            p = unit.copy();
            p.setId(0);
            p.setRevision(1);
        } else {
            p = new CircadianProfile(owner.network);
        }

        if (p != null) {
            p.setName(name);

            if (!createNew) {
                owner.network.addCircadianProfile(p);
            }

            owner.saveProfile();
        }
    }
}
