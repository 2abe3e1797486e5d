/*
 * Links a toggle to the daylight settings page: when the new checked state differs from the
 * scene's locked flag, it forwards a click on the stored view to the page's onClick. If the state
 * already matches the flag, the page's click handling is not called.
 */
package veldenia.ambi.pages;

import android.view.View;
import android.widget.CompoundButton;

class ToggleCheckListener2 implements CompoundButton.OnCheckedChangeListener {
    final SceneDaylightSettingsPage owner;
    final View view;

    ToggleCheckListener2(SceneDaylightSettingsPage owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (this.owner.scene.isLocked() != isChecked) {
            this.owner.onClick(this.view);
        }
    }
}
