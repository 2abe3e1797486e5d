/*
 * On a successful result, opens NetworkPage in the owner's popup for the owner's network. It uses
 * sharing mode when the clicked section was the sharing entry and settings mode for any other id.
 * A failed result does nothing.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.regent.R;

class NetworkSetupCallback2 implements ResultListener {
    final NetworkSetupPage owner;

    final int sectionId;

    NetworkSetupCallback2(NetworkSetupPage setupPage, int clickedId) {
        owner = setupPage;
        sectionId = clickedId;
    }

    @Override
    public void onResult(boolean success) {
        if (!success)
            return;

        NetworkPage page = (NetworkPage) owner.getCasa().getUi().showPage("NetworkPage",
            NetworkPage.class, true, true, owner.getParentPopup(), null, null);

        NetworkPage.PageMode mode = (sectionId == R.id.more_network_setup_sharing)
                    ? NetworkPage.PageMode.NetworkPageModeSharing
                    : NetworkPage.PageMode.NetworkPageModeSettings;
        page.open(owner.network, owner.network.getDetails(), mode, null);
    }
}
