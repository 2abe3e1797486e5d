/*
 * Takes the result of authenticating with a signature while restoring access. On success it rolls
 * the network's key store back and goes on to promptConnect with the caller's callback. On failure
 * it closes the open dialog and shows a retry/cancel prompt; cancelling still reaches
 * promptConnect, with success false.
 */
package veldenia.ambi.model;

import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

class RestoreAccessAuthCallback implements ResultListener {
    final Network2 network;
    final ResultListener callback;

    RestoreAccessAuthCallback(Network2 network, ResultListener callback) {
        this.network = network;
        this.callback = callback;
    }

    @Override
    public void onResult(boolean success) {
        CasaLog.info("authenticateWithSignature: " + success);
        if (success) {
            network.getOrCreateKeyStore().rollback();
            network.promptConnect(callback, success);
        } else {
            UiUtils.dismissDialog();
            UiUtils.showDialog(network.getActivity(), "RestoreAccessFailed", R.string.network_restoreAccess_failed, R.string.btn_retry, new RestoreClickListener(this), R.string.btn_cancel, new RestoreAccessClickListener(this, success));
        }
    }
}
