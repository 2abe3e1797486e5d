/*
 * Starts a model sync when a telegram advertises a newer revision than the backend gateway's model
 * and no sync is already running. Any other telegram is ignored.
 */
package veldenia.ambi.gateway.remote;

import veldenia.ambi.model.StateListener;
import veldenia.ambi.util.CasaLog;

class NetworkUpdateHandler implements BackendGateway.CommandHandler {
    final BackendGateway gateway;

    NetworkUpdateHandler(BackendGateway gateway) {
        this.gateway = gateway;
    }

    @Override
    public void handle(Telegram telegram) {
        // A telegram without a revision reads as 0, which starts nothing unless the local revision
        // is negative.
        int revision = telegram.getPayload().optInt("revision");

        if (this.gateway.model.getRevision() < revision && !this.gateway.model.isSyncRunning()) {
            CasaLog.info(this.gateway.model + " updated");
            this.gateway.model.sync((StateListener) null);
        }
    }
}
