/*
 * Applies a backend level change to the telegram's target: lastLevel equal to 1 restores the
 * startup level, while any other value, or none, sets the level the telegram carries, e.g.
 * {lastLevel: 0} takes the setLevel path.
 */
package veldenia.ambi.gateway.remote;

import veldenia.ambi.gateway.remote.BackendGateway.CommandHandler;
import veldenia.ambi.model.UnitState;
import veldenia.ambi.util.CasaLog;

import org.json.JSONObject;

class LevelHandler implements CommandHandler {
    final BackendGateway gateway;
    LevelHandler(BackendGateway owner) { gateway = owner; }
    @Override public void handle(Telegram telegram) {
        UnitState subject = telegram.resolveTarget(gateway.model);
        JSONObject args = telegram.getPayload();
        boolean lastLevel = args.optInt("lastLevel", 0) == 1;
        CasaLog.info(this + " lastlevel " + lastLevel + " target " + subject);
        if (lastLevel) {
            subject.restoreStartupLevel();
        } else {
            subject.setLevel(telegram.getLevel());
        }
    }
}
