package veldenia.ambi.connection.demo;

import veldenia.ambi.connection.ConnectionBase;
import veldenia.ambi.gateway.bluetooth.AdvertisingFlags;
import veldenia.ambi.model.ControlPriority;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.State;
import veldenia.ambi.model.Unit;

import java.util.List;

/**
 * The gateway of the demo network. No device stands behind it: every unit is nearby, connecting
 * reports them all online, and each state the app sends comes straight back as the unit's reported
 * state, the way a gateway reports it.
 */
public class DemoGateway extends ConnectionBase {
    private boolean connected;

    public DemoGateway(Network2 network) {
        super(network);
    }

    /**
     * Reports the unit online with the given state, under manual priority.
     */
    private void report(Unit unit, State state, int sceneId) {
        unit.setStateFromAir(state != null ? state : unit.getFixture().defaultState(), sceneId, true, true,
                ControlPriority.ControlPriorityManual.getValue(), AdvertisingFlags.ADV_UNIT_UNDEFINED.getValue());
    }

    @Override
    public void connect() {
        connected = true;
        for (Unit unit : getAllUnits()) {
            report(unit, unit.getState(), unit.getScene());
        }
    }

    @Override
    public void onPendingUpdates(List<PendingUpdate> updates) {
        if (connected) {
            for (PendingUpdate update : updates) {
                report(update.unit, update.state, update.getExtra());
            }
        }
    }

    @Override
    public List<Unit> getUnits() {
        return getAllUnits();
    }

    @Override
    public boolean isOnline() {
        return connected;
    }

    @Override
    public void onAuthenticate() {
    }

    @Override
    public void onReset() {
        connected = false;
    }

    @Override
    public void reset() {
        onReset();
    }

    @Override
    public void onDisconnect() {
        onReset();
    }
}
