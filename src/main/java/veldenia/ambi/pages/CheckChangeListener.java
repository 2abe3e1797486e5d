/*
 * Calls the owning page's onClick with the stored view when the new checked state differs from the
 * unit's toggle-disabled flag, and ignores the change when they are equal.
 */
package veldenia.ambi.pages;

import android.view.View;
import android.widget.CompoundButton;

class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {

    final UnitPage owner;
    final View view;

    CheckChangeListener(UnitPage owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (owner.unit.getSwitchConfig().isToggleDisabled() != isChecked)
            owner.onClick(view);
    }

}
