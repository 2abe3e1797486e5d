/*
 * Forwards a switch change to the control options page as a click on the stored view, but only
 * when the new checked state differs from the enabled flag the page holds. A missing
 * controlOptions counts as disabled.
 */
package veldenia.ambi.pages;

import android.view.View;
import android.widget.CompoundButton;

class CheckedToggleListener implements CompoundButton.OnCheckedChangeListener {

    final ControlOptionsPage page;
    final View view;

    CheckedToggleListener(ControlOptionsPage page, View view) {
        this.page = page;
        this.view = view;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        boolean oldCheck = page.controlOptions != null && page.controlOptions.getEnabled();
        if (oldCheck != isChecked)
            page.onClick(view);
    }
}
