/*
 * Saves the URL typed into the dialog's field as the network's bridge URL, then sends it with the
 * network's enabled flag to the domain as the "default" foreign gateway and refreshes the page.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

class ExtUrlSaveClickListener implements DialogInterface.OnClickListener {
    final EditText urlField;
    final GatewayPage page;

    ExtUrlSaveClickListener(GatewayPage gatewayPage, EditText editText) {
        page = gatewayPage;
        urlField = editText;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        String obj = urlField.getText().toString();
        // Unchanged input skips the save, the JSON build and the refresh entirely.
        if (!UiUtils.equal(page.network.getBridgeUrl(), obj)) {
            page.network.setBridgeUrl(obj);
            JSONObject jSONObject = new JSONObject();
            try {
                jSONObject.put("bridgeURL", obj);
                jSONObject.put("enabled", page.network.isEnabled());
                page.getCasa().getDomain().setForeignGateway("default", jSONObject);
            } catch (JSONException e) {
                // A JSON failure is only logged; the bridge URL set above stays and the views
                // still refresh.
                CasaLog.error(this + " setExtUrl " + obj + ": " + e, e);
            }
            page.refreshViews();
        }
    }
}
