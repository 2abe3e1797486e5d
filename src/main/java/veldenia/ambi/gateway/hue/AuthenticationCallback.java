/*
 * Receives a Hue authentication outcome: the bridge username on success, or an error text on
 * failure.
 */
package veldenia.ambi.gateway.hue;

public interface AuthenticationCallback {
    public void onAuthenticated(boolean success, String data);
}
