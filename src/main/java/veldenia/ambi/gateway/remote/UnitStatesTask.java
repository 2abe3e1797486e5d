/*
 * Applies each unit record of a batch to the backend model; the task is meant to be run on the UI
 * thread.
 */
package veldenia.ambi.gateway.remote;

import veldenia.ambi.model.State;
import veldenia.ambi.model.Unit;

import org.json.JSONArray;
import org.json.JSONObject;

class UnitStatesTask implements Runnable {
    final UnitsMessageHandler owner;
    final JSONArray units;

    UnitStatesTask(UnitsMessageHandler owner, JSONArray units) {
        this.owner = owner;
        this.units = units;
    }

    @Override
    public void run() {
        for (int i = 0; i < this.units.length(); i++) {
            // Entries that are not objects are skipped, as are records whose unit id finds no
            // unit.
            JSONObject record = this.units.optJSONObject(i);

            if (record != null) {
                Unit unit = this.owner.gateway.model.findUnitById(record.optInt("unit", 0));

                if (unit != null) {
                    // A missing scene id looks up scene 0.
                    unit.applyState(State.fromHex(record.optString("state", null)), this.owner.gateway.model.findSceneById(record.optInt("scene", 0)));
                }
            }
        }
    }
}
