/*
 * Error listener for a Hue bridge authentication request that reports failure to the
 * AuthenticationCallback, passing the error text as the data string; the HTTP status is not used.
 */
package veldenia.ambi.gateway.hue;

import veldenia.ambi.gateway.cloud.ErrorListener;

class AuthenticateFailureCallback implements ErrorListener {
    AuthenticateFailureCallback(HueGateway gateway, AuthenticationCallback callback) {
        this.gateway = gateway;
        this.callback = callback;
    }

    @Override
    public void onError(int status, String error) {
        if (callback != null)
            callback.onAuthenticated(false, error);
    }

    final HueGateway gateway;
    final AuthenticationCallback callback;
}
