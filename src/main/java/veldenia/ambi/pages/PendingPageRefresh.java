package veldenia.ambi.pages;

/**
 * Redraws the gallery grid after the photo count changed. The first run, on its own thread, only
 * posts this runnable to the UI thread; the second redraws.
 */
class PendingPageRefresh implements Runnable {
    private boolean posted;
    final PhotoListAdapter adapter;

    PendingPageRefresh(PhotoListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void run() {
        if (!posted) {
            posted = true;
            adapter.host.getCasa().runOnUiThread(this);
            return;
        }
        if (adapter.host.gridView != null)
            adapter.host.gridView.invalidateViews();
    }
}
