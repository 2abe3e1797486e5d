package veldenia.ambi.pages;

import android.view.View;
import android.widget.CompoundButton;

class LinkedSensorsToggleListener implements CompoundButton.OnCheckedChangeListener {
    final SceneDaylightSettingsPage owner;
    final View view;

    LinkedSensorsToggleListener(SceneDaylightSettingsPage owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Forwards to onClick only when the toggle and the scene's linked-sensors flag disagree,
        // so a matching state is not flipped back.
        if (this.owner.scene.isReadOnly() != isChecked) {
            this.owner.onClick(this.view);
        }
    }
}
