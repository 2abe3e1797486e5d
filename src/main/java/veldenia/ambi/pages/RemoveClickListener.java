/*
 * Dialog button handler that removes the host's unit from the unit's owner; if no unit is set,
 * pressing the button does nothing.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;

class RemoveClickListener implements DialogInterface.OnClickListener {
    final UnitView host;

    RemoveClickListener(UnitView host) {
        this.host = host;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (this.host.m_unit != null) {
            this.host.m_unit.getOwner().removeUnit(this.host.m_unit);
        }
    }

}
