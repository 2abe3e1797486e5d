/*
 * Applies the state decoded from the payload's hex state field, with the scene the telegram names,
 * to the unit it names; unknown units are ignored.
 */
package veldenia.ambi.gateway.remote;

import veldenia.ambi.gateway.remote.BackendGateway.CommandHandler;
import veldenia.ambi.model.State;
import veldenia.ambi.model.Unit;

class UnitHandler implements CommandHandler {
    final BackendGateway gateway;
    UnitHandler(BackendGateway owner) { gateway = owner; }
    @Override public void handle(Telegram telegram) { Unit u = telegram.getUnit(gateway.model); if (u != null) { u.applyState(State.fromHex(telegram.getPayload().optString("state", null)), telegram.getScene(gateway.model)); } }
}
