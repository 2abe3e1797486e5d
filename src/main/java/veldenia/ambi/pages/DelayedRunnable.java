/*
 * Handles the reconnect outcome on the UI thread. If connected and the network is a manager,
 * RetryRunnable runs 5000 ms later on the network handler. A connected non-manager does nothing,
 * and a failed reconnect shows the second conflict dialog.
 */
package veldenia.ambi.pages;

class DelayedRunnable implements Runnable {
    final UiRunCallback owner;
    final boolean connected;

    DelayedRunnable(UiRunCallback uiRunCallback, boolean z) {
        this.owner = uiRunCallback;
        this.connected = z;
    }

    @Override
    public void run() {
        if (this.connected) {
            if (this.owner.owner.owner.network.isManager()) {
                this.owner.owner.owner.network.getHandler().postDelayed(new RetryRunnable(this), 5000);
                return;
            }
            return;
        }
        this.owner.owner.owner.showConflictTwo();
    }
}
