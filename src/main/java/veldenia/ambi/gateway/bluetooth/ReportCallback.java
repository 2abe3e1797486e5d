/*
 * Receives a crash report read from a gateway device. Non-empty data is logged as hex and uploaded
 * through the cloud connector with a CrashReportCallback, which clears the report on the device
 * after a successful upload. Null or empty data reports false to the listener straight away.
 */
package veldenia.ambi.gateway.bluetooth;

import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

class ReportCallback implements DataCallback {
    final BluetoothConnector connector;
    final BluetoothGatewayDevice device;
    final ResultListener callback;

    ReportCallback(BluetoothConnector connector, BluetoothGatewayDevice device, ResultListener callback) {
        this.connector = connector;
        this.device = device;
        this.callback = callback;
    }

    @Override
    public void onData(byte[] data) {
        if (data != null && data.length > 0) {
            CasaLog.info(this + " report for device " + device + " is " + UiUtils.toHex(data));
            connector.domain.getCloudConnector().sendCrashReport(data, new CrashReportCallback(this));
        } else {
            CasaLog.info(this + " no report for " + device);
            callback.onResult(false);
        }
    }
}
