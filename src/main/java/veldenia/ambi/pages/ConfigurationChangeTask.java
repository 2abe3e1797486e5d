package veldenia.ambi.pages;

/**
 * Started on its own thread after a configuration change. The first run re-posts itself to the UI
 * thread; the second rebuilds the graph page for the new configuration, keeping the requested
 * orientation through the hide that comes with it.
 */
class ConfigurationChangeTask implements Runnable {
    final GraphPage page;
    private boolean posted;

    ConfigurationChangeTask(GraphPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        if (!this.posted) {
            this.posted = true;
            this.page.getCasa().runOnUiThread(this);
            return;
        }
        this.page.orientationRestorePending = true;
        this.page.removeFromNavigation();
    }
}
