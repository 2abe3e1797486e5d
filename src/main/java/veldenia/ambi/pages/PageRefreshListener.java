package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;

// Listener that opens the replacement devices of a UnitPage once the role is granted
class PageRefreshListener implements ResultListener {
    final UnitPage page;

    PageRefreshListener(UnitPage page) {
        this.page = page;
    }

    @Override
    public void onResult(boolean resume) {
        // Only a granted role opens the devices that can replace the unit.
        if (resume)
            page.openNearbyDevices();
    }
}
