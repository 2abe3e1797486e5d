/*
 * Mirrors the gateway switch onto the page's own toggle logic. Only
 * NetworkGatewayEnabledOnThisDevice counts as on.
 */
package veldenia.ambi.pages;

import android.widget.CompoundButton;

class NetworkToggleListener implements CompoundButton.OnCheckedChangeListener {
    final GatewayPage page;

    NetworkToggleListener(GatewayPage gatewayPage) {
        this.page = gatewayPage;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        boolean checked;
        switch (this.page.network.getGatewayState()) {
            case NetworkGatewayEnabledOnThisDevice:
                checked = true;
                break;
            default:
                checked = false;
                break;
        }
        // A click on moreGatewayRow performs the change only when the switch disagrees with the
        // network state, so a matching state is a no-op.
        if (checked != isChecked) {
            this.page.onClick(this.page.moreGatewayRow);
        }
    }
}
