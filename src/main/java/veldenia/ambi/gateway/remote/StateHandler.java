/*
 * Forwards every telegram unchanged to the gateway's getLuminaires.
 */
package veldenia.ambi.gateway.remote;

class StateHandler implements BackendGateway.CommandHandler {
    final BackendGateway gateway;

    StateHandler(BackendGateway gateway) {
        this.gateway = gateway;
    }

    @Override
    public void handle(Telegram telegram) {
        this.gateway.getLuminaires(telegram);
    }
}
