/*
 * When run, commits phase three of the pending key store on the owning updater's network.
 */
package veldenia.ambi.pages;

class EndAnimationRunnable implements Runnable {
    final NetworkUpdater owner;
    EndAnimationRunnable(NetworkUpdater owner) {
        this.owner = owner;
    }
    @Override
    public void run() {
        owner.network.getKeyStorePending().commitPhaseThree();
    }
}
