/*
 * Runs when a fixture is chosen on the appearance selection page. It logs the choice, then asks
 * the nearby devices page to open its update page for the stored gateway connection and device
 * cell, passing along the connection's compatibility and three false flags.
 */
package veldenia.ambi.pages;

import veldenia.ambi.connection.GatewayInfo;
import veldenia.ambi.model.Fixture;
import veldenia.ambi.util.CasaLog;

class FixtureUpdateCallback implements AppearanceSelectionPage.SelectionListener {
    final NearbyDevicesPage owner;
    final GatewayInfo connection;
    final DeviceCell unit;

    FixtureUpdateCallback(NearbyDevicesPage _owner, GatewayInfo _conn, DeviceCell cell) {
        owner = _owner;
        connection = _conn;
        unit = cell;
    }

    @Override
    public void onSelected(Fixture fixture) {
        CasaLog.info(this + "update configuration from fixture " + fixture);
        owner.openUpdatePage(connection, fixture, connection.getCompatibility(), unit, false, false, false);
    }
}
