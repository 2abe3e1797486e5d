package veldenia.ambi.gateway.cloud;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import veldenia.ambi.model.AccessControl;

/**
 * Parses the access list reply, one AccessControl per JSON object.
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
            if (control != null) list.add(control);
        }
        callback.onResult(Result.ResultOk, list);
    }
}
