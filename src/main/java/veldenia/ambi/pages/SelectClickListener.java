/*
 * Closes the settings page and passes the tapped view's integer tag to the cloud connector as the
 * chosen server option.
 */
package veldenia.ambi.pages;

import android.view.View;

import veldenia.ambi.util.UiUtils;

class SelectClickListener implements View.OnClickListener {
    SelectClickListener(SettingsPage owner) {
        this.owner = owner;
    }
    @Override
    public void onClick(View v) {
        UiUtils.closePage(owner.getCasa(), owner.getParentPopup(), owner);
        int which  = (int)((Integer)v.getTag()).intValue();
        owner.getCasa().getCloudConnector().onServerOption(which);
    }
    final SettingsPage owner;
}
