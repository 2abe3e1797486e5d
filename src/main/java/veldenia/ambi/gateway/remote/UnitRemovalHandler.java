/*
 * Removes the unit named by the payload's unit id from the model; an unknown id is ignored.
 */
package veldenia.ambi.gateway.remote;

import veldenia.ambi.model.Unit;

class UnitRemovalHandler implements BackendGateway.CommandHandler {
    final BackendGateway gateway;

    UnitRemovalHandler(BackendGateway gateway) {
        this.gateway = gateway;
    }

    @Override
    public void handle(Telegram telegram) {
        Unit unit = telegram.getUnit(this.gateway.model);

        if (unit != null) {
            this.gateway.model.removeUnit(unit);
        }
    }
}
