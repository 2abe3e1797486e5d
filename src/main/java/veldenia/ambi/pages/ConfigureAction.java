package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;

/**
 * Opens the configure page of the setup page's network once the manager role is granted.
 */
class ConfigureAction implements ResultListener {
    final NetworkSetupPage page;

    ConfigureAction(NetworkSetupPage page) {
        this.page = page;
    }

    @Override
    public void onResult(boolean result) {
        if (result) {
            ((NetworkConfigurePage) page.getCasa().getUi().showPage("NetworkConfigurePage", NetworkConfigurePage.class, true, true, page.getParentPopup(), null, null)).setNetwork(page.network);
        }
    }
}
