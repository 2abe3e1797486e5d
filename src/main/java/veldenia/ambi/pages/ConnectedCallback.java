/*
 * Forwards a boolean result, together with this callback, to UnpairResultRunnable on the UI
 * thread. This happens only when a dialog handle was given; with a null handle the result is
 * dropped.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.util.UiUtils;

class ConnectedCallback implements ResultListener {
    final NearbyDevicesPage page;
    final UiUtils.DialogHandle callback;
    final DeviceCell owner;

    ConnectedCallback(NearbyDevicesPage page, UiUtils.DialogHandle handle, DeviceCell cell) {
        this.page = page;
        this.callback = handle;
        this.owner = cell;
    }

    @Override
    public void onResult(boolean abort) {
        if (callback != null) {
            page.getCasa().runOnUiThread(new UnpairResultRunnable(this, abort));
        }
    }
}
