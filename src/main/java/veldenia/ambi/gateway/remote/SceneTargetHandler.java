/*
 * Resets the group named in the telegram, or the whole network when no group resolves.
 */
package veldenia.ambi.gateway.remote;

class SceneTargetHandler implements BackendGateway.CommandHandler {
    final BackendGateway gateway;

    SceneTargetHandler(BackendGateway gateway) {
        this.gateway = gateway;
    }

    @Override
    public void handle(Telegram telegram) {
        telegram.resolveTarget(this.gateway.model).reset();
    }
}
