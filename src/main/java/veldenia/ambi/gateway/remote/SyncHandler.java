/*
 * Forwards every telegram unchanged to the gateway's deleteScene.
 */
package veldenia.ambi.gateway.remote;

class SyncHandler implements BackendGateway.CommandHandler {
    final BackendGateway gateway;

    SyncHandler(BackendGateway gateway) {
        this.gateway = gateway;
    }

    @Override
    public void handle(Telegram telegram) {
        this.gateway.deleteScene(telegram);
    }
}
