/*
 * Two-step flush. scheduleFlush posts it to the network handler, the first run reposts it to the
 * UI thread, and the second run delivers the drained batch.
 */
package veldenia.ambi.connection;

import veldenia.ambi.util.CasaLog;

/**
 * Reicht die ausstehenden Updates beim zweiten Durchlauf im UI-Thread weiter.
 */
class FlushTask implements Runnable {
    private int runCount;
    final GatewayManager owner;

    FlushTask(GatewayManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        CasaLog.info("runflushRecords " + runCount);
        if (this.runCount == 0) {
            this.runCount = 1;
            owner.network.getDomain().getCasa().runOnUiThread(this);
        } else {
            // Cleared before draining, so updates queued during delivery schedule a fresh flush.
            this.owner.flushScheduled = false;
            this.owner.onPendingUpdates(this.owner.drainPendingUpdates());
        }
    }
}
