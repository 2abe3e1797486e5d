/*
 * Handles a login result for NetworkCreateListener. On success it prompts a hub connection, and on
 * failure it shows the login-failed dialog, both using the owner's callback.
 */
package veldenia.ambi.model;

import veldenia.ambi.gateway.cloud.Result;
import veldenia.ambi.gateway.cloud.ResultCallback;

import veldenia.ambi.util.UiUtils;

class NetworkLoginCallback implements ResultCallback {

    final NetworkCreateListener owner;
    final String name;

    NetworkLoginCallback(NetworkCreateListener owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    @Override
    public void onResult(Result result, Object data) {
        if (result == Result.ResultOk) {
            owner.hub.promptConnect(owner.callback, true);
        } else {
            // Progress is dismissed only on failure, because the success path goes on to
            // connecting.
            UiUtils.dismissProgress();
            owner.hub.showLoginFailedDialog(name, owner.callback);
        }
    }
}
