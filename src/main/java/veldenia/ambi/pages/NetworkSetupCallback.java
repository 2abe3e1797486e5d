/*
 * Continues from the More page after a result arrives. On success it opens the network setup page
 * for the page's network. On failure it restores the focus view and id saved by FocusClickRunnable
 * and refreshes the counts.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;

class NetworkSetupCallback implements ResultListener {
    final MorePage page;

    NetworkSetupCallback(MorePage page) {
        this.page = page;
    }

    @Override
    public void onResult(boolean ok) {
        if (ok) {
            UI manager = this.page.getCasa().getUi();
            // On a tablet the setup page is shown with the More page as its parent and pop set to
            // false. On a phone it has no parent and pop is true.
            boolean pop = !this.page.getCasa().isTablet();
            MorePage parent = this.page.getCasa().isTablet() ? this.page : null;
            NetworkSetupPage networkPage = (NetworkSetupPage) manager.showPage("NetworkSetupPage", NetworkSetupPage.class, pop, true, parent, null, null);
            networkPage.setNetwork(this.page.network);
        } else {
            this.page.focusView = this.page.secondaryFocusView;
            MorePage.lastFocusId = MorePage.secondaryFocusId;
            this.page.refreshCounts(true);
        }

    }

}
