/*
 * Handles the GET started by HueGateway.fetchState. A 200 reply with an object resets the failure
 * count and merges each reported light into gateway.lights, then syncUnits links the lights to
 * units. A 200 reply with an array is read as a bridge error list: the first error is stored in
 * lastError and counted through recordFailure. Other status codes change nothing except the
 * in-flight flag, which is cleared on every path so that the next fetchState can run.
 */
package veldenia.ambi.gateway.hue;

import veldenia.ambi.gateway.cloud.CloudRequest;
import veldenia.ambi.gateway.cloud.ResponseListener;
import veldenia.ambi.util.CasaLog;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Success handler for a GET state refresh request.
 */
class StateFetchHandler implements ResponseListener {
    final HueGateway gateway;
    /**
     * Kept so that the response can be matched to the URL it was fetched from.
     */
    final CloudRequest request;

    StateFetchHandler(HueGateway gateway, CloudRequest request) {
        this.gateway = gateway;
        this.request = request;
    }

    @Override
    public void onResponse(int statusCode, Object body) {
        if (statusCode == 200) {
            if (body instanceof JSONObject) {
                gateway.failCount = 0;
                gateway.lastError = null;
                JSONObject json = ((JSONObject) body);
                JSONObject items;
                // A "/lights" fetch returns the light map itself, while the full api fetch nests
                // it under "lights".
                if (request.getUrl().toString().endsWith("/lights")) {
                    items = json;
                } else {
                    items = json.optJSONObject("lights");
                }
                JSONObject config = json.optJSONObject("config");
                if (config != null) {
                    String lv = config.optString("apiversion", null);
                    if (lv != null) {
                        // Splits a version such as "1.3.0" into [1, 3, 0]. Versions 1.3 and above,
                        // and any major above 1, switch later fetches to "/lights". For example,
                        // "1.2.1" keeps the full fetch.
                        String[] parts = lv.split("\\.");
                        int[] ints = new int[parts.length];
                        int dst = 0;
                        for (String part : parts) {
                            ints[dst++] = Integer.parseInt(part);
                        }
                        if (ints.length >= 2) {
                            if (((ints[0] == 1) && (ints[1] >= 3)) || (ints[0] > 1)) {
                                // directly fetch all lights
                                gateway.lightsPath = "/lights";
                                // The current full response is still read through its "lights"
                                // key.
                                items = json.optJSONObject("lights");
                            }
                        }
                    }
                }
                // Lights are merged only while the gateway has a network, since syncUnits works on
                // that network.
                if (items != null && items.length() > 0) {
                    if (gateway.network != null) {
                        Iterator<String> it = items.keys();
                        while (it.hasNext()) {
                            String id = it.next();
                            // Keys are the bridge's numeric light ids.
                            int dev = Integer.parseInt(id);
                            JSONObject obj = items.optJSONObject(id);
                            if (obj != null) {
                                // Known lights are updated in place, so existing unit links
                                // survive. Unknown ids become new HueDevice entries.
                                HueDevice hd = gateway.findLight(dev);
                                if (hd != null) {
                                    hd.applyDescription(obj);
                                    continue;
                                }
                                hd = new HueDevice(gateway, dev);
                                hd.applyDescription(obj);
                                gateway.lights.add(hd);
                            }
                        }
                        gateway.syncUnits();
                    }
                }
            } else if (body instanceof JSONArray) {
                if (gateway.network != null && CasaLog.enabled) {
                    // the Hue username is the bridge access key, so only its presence is logged
                    CasaLog.info(this + " network=" + gateway.network.name() + " hueuser=" + (gateway.network.getHueUsername() != null ? "<set>" : "<none>") + " fetchState error " + body);
                }
                JSONArray arr = (JSONArray) body;
                JSONObject error = arr.optJSONObject(0);
                if (error != null) {
                    error = error.optJSONObject("error");
                }
                if (error != null) {
                    int type = error.optInt("type");
                    String description = error.optString("description", "");
                    gateway.lastError = String.format(Locale.US, "code=%d, description=%s", type, description);
                }
                gateway.recordFailure();
            }
        }
        gateway.fetchInFlight = false;
    }
}
