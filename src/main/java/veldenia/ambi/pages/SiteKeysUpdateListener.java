/*
 * State callback that only logs the owning unit view with the site-keys removal result; it changes
 * nothing.
 */
package veldenia.ambi.pages;

import veldenia.ambi.model.StateListener;
import veldenia.ambi.util.CasaLog;

class SiteKeysUpdateListener implements StateListener {
    final UnitView owner;

    SiteKeysUpdateListener(UnitView unitView) {
        this.owner = unitView;
    }

    @Override
    public void onStateChanged(boolean success) {
        CasaLog.info(this.owner + " removeSiteKeys updater " + success);
    }
}
