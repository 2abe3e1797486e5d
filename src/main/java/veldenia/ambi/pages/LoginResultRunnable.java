/*
 * Applies the result of an admin login on the callback's owner page. On success it stores the
 * returned value as the admin session and the callback key as the username, then calls
 * removeFromNavigation. Otherwise it reopens the login dialog with a failure message.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.cloud.Result;

class LoginResultRunnable implements Runnable {

    final CloudCallback callback;
    final Result result;
    final Object value;

    LoginResultRunnable(CloudCallback callback, Result result, Object value) {
        this.callback = callback;
        this.result = result;
        this.value = value;
    }

    @Override
    public void run() {
        if (result == Result.ResultOk) {
            // The value is cast to String here, so a successful result must carry the session as a
            // String.
            callback.owner.getCasa().getDomain().setAdminSession((String) value);
            callback.owner.getCasa().getDomain().setAdminUsername(callback.key);
            callback.owner.removeFromNavigation();
        } else {
            callback.owner.showAdminLoginDialog("Login failed");
        }
    }
}
