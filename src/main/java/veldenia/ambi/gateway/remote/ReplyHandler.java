/*
 * Forwards every telegram unchanged to the gateway's createScene.
 */
package veldenia.ambi.gateway.remote;

class ReplyHandler implements BackendGateway.CommandHandler {
    final BackendGateway gateway;

    ReplyHandler(BackendGateway gateway) {
        this.gateway = gateway;
    }

    @Override
    public void handle(Telegram telegram) {
        this.gateway.createScene(telegram);
    }
}
