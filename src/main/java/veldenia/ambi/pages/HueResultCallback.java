/*
 * Forwards a Hue gateway authentication result to the owning page's UI thread by posting a
 * StatusResetTask that carries the success flag and model ID.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.hue.AuthenticationCallback;

class HueResultCallback implements AuthenticationCallback {
    final HueGatewayPage owner;

    HueResultCallback(HueGatewayPage owner) {
        this.owner = owner;
    }

    @Override
    public void onAuthenticated(boolean success, String modelID) {
        owner.getCasa().runOnUiThread(new StatusResetTask(this, success, modelID));
    }
}
