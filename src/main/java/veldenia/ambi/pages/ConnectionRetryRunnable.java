/*
 * Decides the next step of the owning page's reconnect cycle, using the page's refreshCount as the
 * shared attempt counter.
 */
package veldenia.ambi.pages;

/**
 * Runnable that is responsible for trying to reconnect in the future.
 */
class ConnectionRetryRunnable implements Runnable {
    final ConnectionStateForwarder owner;
    final boolean reset;

    ConnectionRetryRunnable(ConnectionStateForwarder owner, boolean reset) {
        this.owner = owner;
        this.reset = reset;
    }

    @Override
    public void run() {
        if (this.reset) {
            this.owner.page.refreshCount = 0;
            this.owner.page.refreshFixtures();
        } else if (this.owner.page.refreshCount++ <= 3) {
            this.owner.page.refreshInit();
        } else {
            this.owner.page.onUpgradeFailed();
        }
    }
}
