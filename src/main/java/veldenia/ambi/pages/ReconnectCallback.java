/*
 * Handles the end of a reconnect during an upgrade. A success bumps the page's processed count,
 * and the pairing device is cleared either way. A non-null state replaces the page's state, and
 * the UI update is posted to the UI thread last so it sees these changes.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;

class ReconnectCallback implements ResultListener
{

    final ExtendedUpgradePage page;
    final ExtendedUpgradePage.UpgradeState callback;

    ReconnectCallback( final ExtendedUpgradePage extendedUpgradePage, ExtendedUpgradePage.UpgradeState upgradeState)
    {
        super();
        this.page = extendedUpgradePage;
        this.callback = upgradeState;
    }

    @Override
    public void onResult(boolean success)
    {
        if (success) ++page.processedCount;
        page.pairingDevice = null;
        if (callback != null) page.state = callback;

        page.getCasa().runOnUiThread(new UpdateRunnable3(this));
    }

}
