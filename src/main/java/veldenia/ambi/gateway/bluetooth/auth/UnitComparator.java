/*
 * Sorts scene members by their fixture's device id, lowest first, by subtracting the two ids.
 */
package veldenia.ambi.gateway.bluetooth.auth;

import veldenia.ambi.model.SceneMember;

import java.util.Comparator;

class UnitComparator
implements Comparator<SceneMember> {
    final GatewayConfigBuilder builder;

    UnitComparator(GatewayConfigBuilder gatewayConfigBuilder) {
        this.builder = gatewayConfigBuilder;
    }

    @Override
    public int compare(SceneMember channel, SceneMember channel2) {
        // Negative when the first id is lower, e.g. ids 3 and 8 give -5.
        return channel.getFixture().getDeviceId() - channel2.getFixture().getDeviceId();
    }
}
