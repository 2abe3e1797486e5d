package veldenia.ambi.pages;

/**
 * Ends the upgrade on the UI thread after fixture refreshing gave up: the page is reset so Start
 * can be pressed again, and the failure is shown.
 */
class RefreshDevicesTask implements Runnable {
    final NetworkUpgradePage page;

    RefreshDevicesTask(NetworkUpgradePage page) {
        this.page = page;
    }

    @Override
    public void run() {
        page.onUpgradeFailed();
    }
}
