/*
 * Runs after a cloud connection attempt for NearbyDevicesPage. On success it requests fixture
 * updates, then passes the fixture tree of each nearby device's scene and, for a real network, of
 * each unit to refreshFixtureTree. In both cases the page's check button is updated last.
 */
package veldenia.ambi.pages;

import veldenia.ambi.connection.GatewayInfo;
import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.gateway.cloud.ConnectionAction;
import veldenia.ambi.model.Unit;

import java.util.ArrayList;

class CloudSyncCallback2 implements ConnectionAction {
    final NearbyDevicesPage page;

    CloudSyncCallback2(final NearbyDevicesPage page) {
        this.page = page;
    }

    @Override
    public void execute(final boolean success) {
        if (success) {
            // Asks the cloud for the latest firmware versions before related units are collected.
            this.page.getCasa().getDomain().requestFixtureUpdate((ResultListener) null);
            // One list and one timestamp are shared by every refreshFixtureTree call, so nearby
            // devices and network units all feed the same collection.
            final ArrayList units = new ArrayList();
            long now = System.currentTimeMillis();

            for (GatewayInfo nearbyDevice : this.page.nearbyDevices) {
                this.page.refreshFixtureTree(nearbyDevice.getScene(), units, now);
            }

            // A missing network or a demo network skips the unit pass.
            if (this.page.network != null && !this.page.network.isDemo()) {
                for (Unit unit : this.page.network.copyUnits()) {
                    this.page.refreshFixtureTree(unit.getFixture(), units, now);
                }
            }
        }

        this.page.updateCheckButton();
    }
}
