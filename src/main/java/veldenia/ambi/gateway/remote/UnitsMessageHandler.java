/*
 * Hands a telegram's units array to the activity's UI thread, where UnitStatesTask applies it, so
 * the model is changed only there. A missing or empty array does nothing.
 */
package veldenia.ambi.gateway.remote;

import org.json.JSONArray;
import org.json.JSONObject;

class UnitsMessageHandler implements BackendGateway.CommandHandler {
    final BackendGateway gateway;

    UnitsMessageHandler(BackendGateway gateway) {
        this.gateway = gateway;
    }

    @Override
    public void handle(Telegram telegram) {
        JSONObject payload = telegram.getPayload();

        if (payload != null) {
            JSONArray units = payload.optJSONArray("units");

            if (units != null && units.length() > 0) {
                this.gateway.model.getActivity().runOnUiThread(new UnitStatesTask(this, units));
            }
        }
    }
}
