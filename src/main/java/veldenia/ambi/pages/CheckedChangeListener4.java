/*
 * Replays a click on the page's notify row when the switch's new checked state differs from the
 * network's notify setting, so the row handler does the toggle.
 */
package veldenia.ambi.pages;

import android.widget.CompoundButton;

class CheckedChangeListener4 implements CompoundButton.OnCheckedChangeListener {

    final GatewayPage page;

    CheckedChangeListener4(GatewayPage page) {
        this.page = page;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        if(this.page.network.isNotifyEnabled() != checked) {
            this.page.onClick(this.page.notifyRow);
        }

    }
}
