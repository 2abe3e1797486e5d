package veldenia.ambi.pages;

/**
 * Started on its own thread after a configuration change. The first run re-posts itself to the UI
 * thread; the second rebuilds the photo page, or marks the change for its next setup while it is
 * not shown.
 */
class ConfigReloadRunnable implements Runnable {
    final BigPhotoFragment page;
    private boolean posted;

    ConfigReloadRunnable(BigPhotoFragment page) {
        this.page = page;
    }

    @Override
    public void run() {
        if (!this.posted) {
            this.posted = true;
            this.page.getCasa().runOnUiThread(this);
            return;
        }
        if (this.page.isVisible()) {
            this.page.removeFromNavigation();
        } else {
            this.page.markConfigChanged();
        }
    }
}
