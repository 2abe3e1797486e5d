/*
 * Removes the owning page from navigation if a refresh is still scheduled, clearing the flag first
 * so later runs do nothing.
 */
package veldenia.ambi.pages;

class PendingRefreshRunnable implements Runnable {
    final InfoPage owner;
    PendingRefreshRunnable(InfoPage owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.refreshScheduled) {
            owner.refreshScheduled = false;
            owner.removeFromNavigation();
        }
    }
}
