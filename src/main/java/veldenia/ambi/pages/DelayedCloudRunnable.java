/*
 * Asks the updater's network for a sync when run, handing it a CloudSyncCallback that refers back
 * to this runnable.
 */
package veldenia.ambi.pages;

class DelayedCloudRunnable implements Runnable {

    final NetworkUpdater updater;

    DelayedCloudRunnable(NetworkUpdater updater) {
        this.updater = updater;
    }

    @Override
    public void run() {
        updater.network.requestSync(new CloudSyncCallback(this));
    }
}
