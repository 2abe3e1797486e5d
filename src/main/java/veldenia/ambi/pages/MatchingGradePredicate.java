/*
 * A network filter bound to one gateway, whose compatibility value is read on each accepts call
 * and compared with == against the network's grade.
 */
package veldenia.ambi.pages;

import veldenia.ambi.connection.GatewayInfo;
import veldenia.ambi.model.Network2;

// accepts only networks whose grade matches the gateway's compatibility
class MatchingGradePredicate implements NetworkPredicate {
    final GatewayInfo hostBackend;
    final NearbyDevicesPage owner;

    MatchingGradePredicate(NearbyDevicesPage owner, GatewayInfo hostBackend) {
        this.owner = owner;
        this.hostBackend = hostBackend;
    }

    @Override
    public boolean accepts(Network2 n) {
        return n.getGrade() == hostBackend.getCompatibility();
    }
}
