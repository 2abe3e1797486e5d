/*
 * Sends gateway switch changes to the page's click handler only when they differ from
 * isGatewayEnabled, so a switch already matching the state does not toggle it again.
 */
package veldenia.ambi.pages;

import android.widget.CompoundButton;

class SwitchCheckListener2 implements CompoundButton.OnCheckedChangeListener {
    final GatewayPage page;

    SwitchCheckListener2(GatewayPage gatewayPage) {
        this.page = gatewayPage;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (this.page.isGatewayEnabled() != isChecked) {
            this.page.onClick(this.page.extSwitchRow);
        }
    }
}
