/*
 * Completes loading one fixture's configuration from the device's last data. On success with data
 * it parses the fixture, stamps the load time, saves it and marks it loaded. A parse error is only
 * logged and leaves the status as it was, while failure or missing data marks the fixture not
 * found. It then drops the head of the connector's pendingConfigs and, if any entries remain,
 * loads the next one.
 */
package veldenia.ambi.gateway.bluetooth;

import veldenia.ambi.model.Fixture;
import veldenia.ambi.model.FixtureStatus;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.DataReader;
import veldenia.ambi.util.UiUtils;

class FixtureImportCallback implements ResultListener {
    final BluetoothConnector connector;
    final BluetoothGatewayDevice device;
    final Fixture fixture;

    FixtureImportCallback(BluetoothConnector connector, BluetoothGatewayDevice device, Fixture fixture) {
        this.connector = connector;
        this.device = device;
        this.fixture = fixture;
    }

    @Override
    public void onResult(boolean success) {
        if (success && device.getLastData() != null) {
            try {
                this.fixture.readFrom(new DataReader(device.getLastData()));
                this.fixture.setLoadTime(System.currentTimeMillis());
                this.fixture.saveToFile();
                this.fixture.setStatus(FixtureStatus.FixtureStatusLoaded);
            } catch (Exception e) {
                CasaLog.error("failed to import fixture from packet " + UiUtils.toHex(device.getLastData()) + " got:" + e, e);
            }
        } else {
            this.fixture.setStatus(FixtureStatus.FixtureStatusNotFound);
        }

        CasaLog.info(connector + "loadedConfig " + device + " " + success);
        synchronized (connector.pendingConfigs) {
            // The finished request is taken to be the head entry; remove(0) throws on an empty
            // list.
            connector.pendingConfigs.remove(0);
            if (connector.pendingConfigs.size() == 0) {
                return;
            }
        }

        // Called after the lock is released.
        connector.loadNextConfig();
    }
}
