/*
 * Routes a sensor telegram to the owning network's gateway manager.
 */
package veldenia.ambi.gateway.remote;

import veldenia.ambi.model.FixtureControl;
import veldenia.ambi.model.SensorFixtureControl;
import veldenia.ambi.model.Unit;

class SensorHandler implements BackendGateway.CommandHandler {
    final BackendGateway gateway;

    SensorHandler(BackendGateway gateway) {
        this.gateway = gateway;
    }

    @Override
    public void handle(Telegram telegram) {
        Unit unit = telegram.getUnit(this.gateway.model);

        if (unit != null) {
            // The tag is read as a relay index, the same value that
            // RemoteFrontend.getValueForSensor sends under tag.
            int tag = telegram.getPayload().optInt("tag");
            FixtureControl fixtureControl = unit.getFixture().findControlByRelayIndex(tag);

            // The control found by relay index is passed on as a SensorFixtureControl; an unknown
            // unit or index is ignored.
            if (fixtureControl != null) {
                unit.getOwner().getGatewayManager().onSensorUpdate((SensorFixtureControl) fixtureControl, unit);
            }
        }
    }
}
