/*
 * Sends nearby-toggle changes to the page's click handler only when the new state differs from
 * showNearby, so setting the switch to the state the page already holds does not toggle it again.
 */
package veldenia.ambi.pages;

import android.widget.CompoundButton;

class CheckedChangeListener2 implements CompoundButton.OnCheckedChangeListener {
    final NetworkPage page;

    CheckedChangeListener2(NetworkPage networkPage) {
        this.page = networkPage;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == this.page.nearbyToggle && isChecked != this.page.showNearby) {
            this.page.onClick(this.page.nearbyToggle);
        }
    }
}
