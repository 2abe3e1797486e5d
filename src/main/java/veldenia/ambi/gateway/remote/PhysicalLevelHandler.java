/*
 * Applies a physical level telegram to the unit named in its payload, forwarding the level
 * together with its bounds to the model's gateway manager.
 */
package veldenia.ambi.gateway.remote;

import veldenia.ambi.model.Unit;

class PhysicalLevelHandler implements BackendGateway.CommandHandler {
    final BackendGateway gateway;

    PhysicalLevelHandler(BackendGateway gateway) {
        this.gateway = gateway;
    }

    @Override
    public void handle(Telegram telegram) {
        Unit unit = telegram.getUnit(this.gateway.model);

        if (unit != null) {
            float level = telegram.getLevel();
            // Missing bounds default to the full range 0 to 1, the same keys and order that
            // RemoteFrontend.applyLevels writes.
            float minimum = (float) telegram.getPayload().optDouble("min", 0.0d);
            float maximum = (float) telegram.getPayload().optDouble("max", 1.0d);

            this.gateway.model.getGatewayManager().applyLevels(level, minimum, maximum, unit);
        }
    }
}
