/*
 * Runnable that sets the network's syncState to STATE_RESOLVE, then calls continueSynchronize.
 */
package veldenia.ambi.model;

class ResolveStateTask implements Runnable {
    final Network2 network;

    ResolveStateTask(Network2 network) {
        this.network = network;
    }

    @Override
    public void run() {
        network.syncState = SyncState.STATE_RESOLVE;
        network.continueSynchronize();
    }
}
