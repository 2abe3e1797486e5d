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
        // Refreshes the page only when no refresh has happened yet.
        if(!this.refreshed) {
            this.outer.owner.page.refresh();
        }
    }
}
