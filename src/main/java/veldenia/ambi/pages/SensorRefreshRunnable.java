package veldenia.ambi.pages;

/**
 * Rebuilds the sensor list on the UI helper's thread; a page that is not on top rebuilds on its
 * next updateNavigation instead.
 */
class SensorRefreshRunnable implements Runnable {
    final SensorListPage page;

    SensorRefreshRunnable(SensorListPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        page.removeFromNavigation();
    }
}
