package veldenia.ambi.gateway.cloud;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import veldenia.ambi.model.AccessControl;
import veldenia.ambi.model.UserAccount;

/**
 * Parses the access list reply, one AccessControl per JSON object, with its user account as the
 * certificate.
 */
class UserListCallback implements ResultCallback {
    final CloudConnector connector;
    final ResultCallback callback;

    UserListCallback(CloudConnector connector, ResultCallback callback) {
        this.connector = connector;
        this.callback = callback;
    }

    @Override
    public void onResult(Result result, Object parameter) {
        if (callback == null) return;
        if (result != Result.ResultOk) {
            callback.onResult(result, null);
            return;
        }
        JSONArray array = (JSONArray) parameter;
        List<AccessControl> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            AccessControl control = json != null ? AccessControl.fromJson(json, connector.domain) : null;
            if (control != null) {
                // As UserAccount reads its own lists: the same entry, read as the account, is the certificate.
                control.setCertificate(UserAccount.fromJson(json, connector.domain));
                list.add(control);
            }
        }
        callback.onResult(Result.ResultOk, list);
    }
}
