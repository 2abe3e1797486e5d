/*
 * Passes a checkbox change on to ControlOptionsPage.onClick only when it disagrees with the stored
 * activate-timers-after-startup option.
 */
package veldenia.ambi.pages;

import android.view.View;
import android.widget.CompoundButton;

class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
	final ControlOptionsPage owner;
	final View view;

	CheckedChangeListener(ControlOptionsPage controlOptionsPage, View view) {
		owner = controlOptionsPage;
		this.view = view;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// A null controlOptions counts as false. Unchecking with no options, or any change that
		// already matches the model, does nothing, so setting the box to match the model does not
		// toggle it again.
		if ((owner.controlOptions != null && owner.controlOptions.getActivateTimersAfterStartup()) != isChecked)
			owner.onClick(view);
	}
}
