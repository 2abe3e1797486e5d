/*
 * Logs whether the device replacement succeeded, prefixed with the host's description, then hands
 * the outcome to RefreshRunnable4 on the UI thread, which reaches the cell through this handler.
 */
package veldenia.ambi.pages;

import veldenia.ambi.util.CasaLog;

class ReplaceResultHandler implements veldenia.ambi.gateway.bluetooth.ResultListener {
    final NearbyDevicesPage host;
    final DeviceCell task;

    ReplaceResultHandler(NearbyDevicesPage fragment, DeviceCell deviceCell) {
        this.host = fragment;
        this.task = deviceCell;
    }

    @Override
    public void onResult(boolean ok) {
        StringBuilder sb = new StringBuilder();
        sb.append(this.host);
        sb.append(ok ? "replace success" : "replace failed");
        CasaLog.info(sb.toString());
        this.host.getCasa().runOnUiThread(new RefreshRunnable4(this, ok));
    }
}
