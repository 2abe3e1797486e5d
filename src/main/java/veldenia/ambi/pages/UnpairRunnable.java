package veldenia.ambi.pages;

import veldenia.ambi.util.CasaLog;

/**
 * Finishes one unpair on the UI thread and starts the next queued one, so unpairs run one at a
 * time.
 */
class UnpairRunnable implements Runnable {
    UnpairRunnable(UnpairCompleteCallback outer, boolean success) {
        this.outer = outer;
        this.success = success;
    }
    @Override
    public void run() {
        CasaLog.info(outer.pairing.owner + "stop unpair " + success + " " + outer.pairing.device);
        outer.pairing.row.stopAnimation();
        outer.pairing.owner.selectedRow = outer.pairing.row;
        outer.pairing.owner.clearSelection();
        NearbyDevicesPage.UnpairTask nextDevice = null;
        // The task is removed and the next one read under the list's lock, but started outside it.
        // The network is enabled again only when the queue is empty.
        synchronized (outer.pairing.owner.pendingUnpairs) {
            outer.pairing.owner.pendingUnpairs.remove(outer.pairing);
            if (outer.pairing.owner.pendingUnpairs.size() > 0) {
                nextDevice = (NearbyDevicesPage.UnpairTask) outer.pairing.owner.pendingUnpairs.get(0);
            }
        }
        if (nextDevice != null) {
            nextDevice.start();
        } else {
            outer.pairing.owner.connector.setNetworkDisabled(false);
        }
    }
    final boolean success;
    final UnpairCompleteCallback outer;
}
