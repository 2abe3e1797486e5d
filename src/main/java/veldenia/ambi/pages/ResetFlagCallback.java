/*
 * Result callback that clears the switch list page's config mode whether the result was success or
 * failure.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;

class ResetFlagCallback implements ResultListener {
    final SwitchListPage page;

    ResetFlagCallback(SwitchListPage switchListPage) {
        page = switchListPage;
    }

    @Override // ResultListener
    public void onResult(boolean ok) {
        page.configMode = false;
    }
}
