/*
 * Runnable that, when run, passes the enabled flag fixed at construction to the stored result
 * listener's onResult.
 */
package veldenia.ambi.model;

import veldenia.ambi.gateway.bluetooth.ResultListener;

/**
 * Passes a flag to a result listener when run.
 */
class RefreshTask implements Runnable {
    final Network2 network;
    final ResultListener link;
    final boolean enabled;

    RefreshTask(Network2 network, ResultListener link, boolean enabled) {
        this.network = network;
        this.link = link;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        link.onResult(enabled);
    }
}
