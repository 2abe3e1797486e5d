/*
 * Acts on a boolean result for a MorePage: success shows the held SitePrivilegesPage, and failure
 * moves focus to the secondary view before refreshing counts.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;

class PrivilegesCallback implements ResultListener {

    final MorePage page;
    final SitePrivilegesPage item;

    PrivilegesCallback(MorePage page, SitePrivilegesPage item) {
        this.page = page;
        this.item = item;
    }

    @Override
    public void onResult(boolean success) {
        if (success) {
            // The fragment is shown under the tag "SitePrivilegesPage"; the third argument is true
            // only when the Casa is not a tablet.
            page.getCasa().getUi().showFragment(item, "SitePrivilegesPage", !page.getCasa().isTablet(), true);
        } else {
            page.focusView = page.secondaryFocusView;
            MorePage.lastFocusId = MorePage.secondaryFocusId;
            page.refreshCounts(true);
        }
    }

}
