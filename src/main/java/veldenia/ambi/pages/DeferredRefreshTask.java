package veldenia.ambi.pages;

class DeferredRefreshTask implements Runnable {

    final UiRefreshListener outer;
    final boolean refreshed;

    DeferredRefreshTask(UiRefreshListener outer, boolean refreshed) {
        this.outer = outer;
        this.refreshed = refreshed;
    }

    @Override
    public void run() {
        // A failed update after the generation change fails the conflict check. On success the
        // checker's polling sees the conflict resolved.
        if(!this.refreshed) {
            this.outer.owner.owner.fail();
        }
    }
}
