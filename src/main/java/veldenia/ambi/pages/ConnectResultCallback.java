package veldenia.ambi.pages;

import veldenia.ambi.dali.DaliDevice;
import veldenia.ambi.gateway.bluetooth.ResultListener;

class ConnectResultCallback implements ResultListener {
    final DaliDevice device;
    final DaliDetailPage owner;

    ConnectResultCallback(DaliDetailPage owner, DaliDevice device) {
        this.owner = owner;
        this.device = device;
    }

    @Override
    public void onResult(boolean ok) {
        // Only a successful connection passes the device to openDiagnostics. Failures are dropped
        // without notice.
        if (ok) {
            this.owner.openDiagnostics(this.device);
        }

    }
}
