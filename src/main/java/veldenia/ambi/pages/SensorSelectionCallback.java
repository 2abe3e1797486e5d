/*
 * When a sensor selection succeeds, the page still reports the device as connected and a connector
 * exists, sends a request for the device's gateway info, answered through RefreshCallback2;
 * otherwise it does nothing.
 */
package veldenia.ambi.pages;

import veldenia.ambi.connection.GatewayInfo;
import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.model.Unit;

class SensorSelectionCallback implements ResultListener
{

    final Unit device;
    final SensorListPage page;

    SensorSelectionCallback(SensorListPage sensorListPage, final Unit device)
    {
        super();
        this.page = sensorListPage;
        this.device = device;
    }

    @Override
    public void onResult(boolean success)
    {
        if (success && page.hasConnectedDevice(device) && page.connector != null) {
            GatewayInfo gatewayInfo = device.getDevice();
            page.connector.sendRequest( gatewayInfo, new RefreshCallback2(this));
        }
    }
}
