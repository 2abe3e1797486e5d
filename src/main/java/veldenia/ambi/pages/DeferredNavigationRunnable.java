/*
 * Resets a page's action bar on the UI thread after navigation. It clears the page's
 * pending-update flag and, once the parent popup's child back stack is empty, clears the bar's
 * left item.
 */
package veldenia.ambi.pages;

class DeferredNavigationRunnable implements Runnable {
    DeferredNavigationRunnable(PageActionBar host, PopupFragment page) {
        this.host = host;
        this.page = page;
    }

    @Override
    public void run() {
        // The first call only reposts this object to the UI thread; the second call does the work.
        // When the parent is not a popup, the bar listener is also dropped.
        if (!posted) {
            posted = true;
            host.getActivity().runOnUiThread(this);
        } else {
            page.pendingUpdate = false;
            if (page.getParentPopup() != null && page.getParentPopup().getChildManager().getBackStackEntryCount() == 0) {
                host.clearLeft();
                if (!page.getParentPopup().isPopup()) {
                    host.setListener(null, null);
                }
            }
        }
    }

    private boolean posted = false;
    final PageActionBar host;
    final PopupFragment page;
}
