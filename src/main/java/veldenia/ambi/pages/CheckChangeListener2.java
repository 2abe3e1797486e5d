/*
 * Forwards checked-change events from a compound button to the beacon setup page. It simulates a
 * click on the stored toggle view, but only when the new checked value differs from the beacon's
 * enabled state.
 */
package veldenia.ambi.pages;

import android.view.View;
import android.widget.CompoundButton;

class CheckChangeListener2 implements CompoundButton.OnCheckedChangeListener {
    final BeaconSetupPage owner;
    final View toggleView;

    CheckChangeListener2(BeaconSetupPage _owner, View _toggleView) {
        owner = _owner;
        toggleView = _toggleView;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only react when the toggle differs from the beacon state.
        if (owner.beacon.isEnabled() == isChecked) { return; }

        // The click goes through the page's normal click handling, so the toggle follows the same
        // path as tapping the row.
        owner.onClick(toggleView);
    }
}
