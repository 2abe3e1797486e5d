package veldenia.ambi.pages;

class DelayedRefreshRunnable implements Runnable {
    private boolean posted;
    final UnitGridPage page;

    DelayedRefreshRunnable(UnitGridPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        // The first run only re-posts this runnable onto the UI thread.
        if (!this.posted) {
            this.posted = true;
            this.page.getCasa().runOnUiThread(this);
        } else {
            // This second run is on the UI thread. The unit grid hint is marked as shown before the
            // refresh.
            this.page.getCasa().getDomain().setUnitGridHintShown(true);
            this.page.refresh();
        }
    }

}
