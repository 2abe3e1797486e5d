package veldenia.ambi.pages;

/**
 * The first run re-posts itself to the UI thread, and the second tells the page its height is
 * ready.
 */
class DeferredMenuShow
implements Runnable {
    private boolean posted;
    final HeightWaitListener owner;

    DeferredMenuShow(HeightWaitListener heightWaitListener) {
        this.owner = heightWaitListener;
    }

    @Override
    public void run() {
        if (!this.posted) {
            this.posted = true;
            this.owner.page.getActivity().runOnUiThread(this);
            return;
        }
        this.owner.page.onHeightReady();
    }
}
