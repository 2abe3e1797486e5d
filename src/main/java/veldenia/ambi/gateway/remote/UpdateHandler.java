/*
 * Forwards every telegram unchanged to the gateway's getScenes.
 */
package veldenia.ambi.gateway.remote;

class UpdateHandler implements BackendGateway.CommandHandler {
    final BackendGateway gateway;

    UpdateHandler(BackendGateway gateway) {
        this.gateway = gateway;
    }

    @Override
    public void handle(Telegram telegram) {
        this.gateway.getScenes(telegram);
    }
}
