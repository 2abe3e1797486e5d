package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;

// Listener for refreshing UnitPage once the result arrives
class PageRefreshListener implements ResultListener {
    final UnitPage page;

    PageRefreshListener(UnitPage page) {
        this.page = page;
    }

    @Override
    public void onResult(boolean resume) {
        page.refreshPage();
    }
}
