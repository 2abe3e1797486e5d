/*
 * Turns a pulse telegram into a unit command; an unknown unit is ignored.
 */
package veldenia.ambi.gateway.remote;

import veldenia.ambi.model.Unit;

class PulseHandler implements BackendGateway.CommandHandler {
    final BackendGateway gateway;

    PulseHandler(BackendGateway gateway) {
        this.gateway = gateway;
    }

    @Override
    public void handle(Telegram telegram) {
        Unit unit = telegram.getUnit(this.gateway.model);

        if (unit != null) {
            // A missing index reads as 0, and any level above 0 means activate, matching the 1.0
            // or 0 that RemoteFrontend.activatePulse sends.
            unit.sendCommand(telegram.getPayload().optInt("index"), telegram.getLevel() > 0.0f);
        }
    }
}
