/*
 * Forwards a checked change to the gateway page as a click on its loggingSensorsRow, but only when
 * the new state differs from the state captured when the listener was made.
 */
package veldenia.ambi.pages;

import android.widget.CompoundButton;

class CheckedChangeListener3
implements CompoundButton.OnCheckedChangeListener {
    final boolean initialState;
    final GatewayPage owner;

    CheckedChangeListener3(GatewayPage gatewayPage, boolean initialState) {
        this.owner = gatewayPage;
        this.initialState = initialState;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (this.initialState != isChecked) {
            GatewayPage gatewayPage = this.owner;
            gatewayPage.onClick(gatewayPage.loggingSensorsRow);
        }
    }
}
