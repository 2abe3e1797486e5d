/*
 * Turns a compound button's checked change into a click on the owning UnitPage with the stored
 * view, but only when the new state differs from the unit's long-press-all-off flag, so a matching
 * state causes no click.
 */
package veldenia.ambi.pages;

import android.view.View;
import android.widget.CompoundButton;

class CheckedListener implements CompoundButton.OnCheckedChangeListener {

    final UnitPage owner;
    final View view;

    CheckedListener(UnitPage owner, View v) {
        this.owner = owner;
        this.view = v;
    }

    @Override
    public void onCheckedChanged(CompoundButton cb, boolean isChecked) {

        if (owner.unit.getSwitchConfig().isLongPressAllOff() != isChecked) {
            owner.onClick(view);
        }
    }
}
