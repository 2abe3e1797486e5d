/*
 * Parses the meethue nupnp reply, a JSON array of bridges, into HueGateway objects and registers
 * each with the connector, which ignores MACs it already has.
 */
package veldenia.ambi.gateway.hue;

import veldenia.ambi.gateway.cloud.ResponseListener;

import org.json.JSONArray;
import org.json.JSONObject;

class MeetHueResponseCallback implements ResponseListener {
    MeetHueResponseCallback(HueConnector connector) {
        this.connector = connector;
    }

    @Override
    public void onResponse(int status, Object body) {
        // The window closes as soon as any reply arrives, whether or not it holds bridges.
        connector.discoverDeadline = 0;
        if (body instanceof JSONArray) {
            JSONArray root = (JSONArray)body;
            for (int i = 0; i < root.length(); ++i) {
                JSONObject data = root.optJSONObject(i);
                if (data == null) continue;
                String gatewayMac = null;

                String id = data.optString("id", null);
                String ip = data.optString("internalipaddress", null);
                String mac = data.optString("macaddress", null);

                String url = null;
                if (ip != null && ip.length() > 0) {
                    url = "http://" + ip + "/";
                }

                // Colons are stripped so MACs compare as plain hex, e.g. aa:bb:cc:dd:ee:ff becomes
                // aabbccddeeff.
                if (mac != null && mac.length() > 0)
                    gatewayMac = mac.replace(":", "");

                // Without a MAC, a 16-character id yields one by keeping its first 6 and last 6
                // characters and dropping characters 6 to 9, e.g. 0123456789abcdef gives
                // 012345abcdef.
                if (gatewayMac == null && id != null && id.length() == 16) {
                    /* take and patch the device ID */
                    gatewayMac = id.substring(0, 6) + id.substring(10, id.length());
                }
                // Entries lacking either an address or a MAC are skipped.
                if (gatewayMac != null && url != null) {
                    HueGateway gateway = new HueGateway(connector, gatewayMac, url);
                    connector.registerGateway(gateway);
                }
            }
        }
    }

    final HueConnector connector;
}
