/*
 * Starts the model's gateway manager on any telegram; the payload is not read.
 */
package veldenia.ambi.gateway.remote;

class TimersHandler implements BackendGateway.CommandHandler {
    final BackendGateway gateway;

    TimersHandler(BackendGateway gateway) {
        this.gateway = gateway;
    }

    @Override
    public void handle(Telegram telegram) {
        this.gateway.model.getGatewayManager().onStart();
    }
}
