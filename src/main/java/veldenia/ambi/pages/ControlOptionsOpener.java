package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;

/**
 * Opens the control options of the setup page's network once the manager role is granted.
 */
class ControlOptionsOpener implements ResultListener {
    final NetworkSetupPage page;

    ControlOptionsOpener(NetworkSetupPage page) {
        this.page = page;
    }

    @Override
    public void onResult(boolean result) {
        if (result) {
            ((ControlOptionsPage) page.getCasa().getUi().showPage("ControlOptionsPage", ControlOptionsPage.class, true, true, page.getParentPopup(), null, null)).setNetwork(page.network);
        }
    }
}
