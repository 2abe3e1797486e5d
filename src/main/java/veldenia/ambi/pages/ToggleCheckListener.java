/*
 * Sends filter switch changes to the page's click handler only when they differ from
 * getFilterEnabled, so a switch already matching the state does not toggle it again.
 */
package veldenia.ambi.pages;

import android.widget.CompoundButton;

class ToggleCheckListener implements CompoundButton.OnCheckedChangeListener {
    final GatewayPage page;

    ToggleCheckListener(GatewayPage gatewayPage) {
        this.page = gatewayPage;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (this.page.getFilterEnabled() != isChecked) {
            this.page.onClick(this.page.extFilterRow);
        }
    }
}
