/*
 * Fixture composite that holds the units near a network and tells the network when that set
 * changes.
 */
package veldenia.ambi.model;

import java.util.ArrayList;
import java.util.List;

import veldenia.ambi.util.UiUtils;

public class NearbyUnits extends FixtureComposite {
    private final Network2 network;
    private List<Unit> units;

    public NearbyUnits(Network2 network) {
        this.network = network;
        this.units = new ArrayList<>();
    }

    public void setUnits(List<Unit> units) {
        // Only a list whose contents differ by UiUtils.sameContents replaces the current one and
        // dispatches nearbyUnitsChanged for the network; the caller's list is kept without a copy.
        if (!UiUtils.sameContents(this.units, units, false)) {
            this.units = units;
            network.dispatchSignal(EventType.nearbyUnitsChanged, network);
        }
    }

    @Override
    public boolean isDynamic() {
        return false;
    }

    @Override
    public List<Unit> getUnits() {
        // A null list from setUnits falls back to the inherited units.
        return (units != null) ? units : super.getUnits();
    }

}
