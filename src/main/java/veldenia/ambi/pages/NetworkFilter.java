/*
 * Accepts a network only when it has no site object, is reachable, and its type ordinal lies
 * between NetworkTypeClosed and NetworkTypeOpen inclusive, so the result depends on the
 * declaration order of NetworkType.
 */
package veldenia.ambi.pages;

import veldenia.ambi.model.Network2;
import veldenia.ambi.model.NetworkType;

class NetworkFilter implements NetworkPredicate {
    final UnitGridPage page;

    NetworkFilter(UnitGridPage page) {
        this.page = page;
    }

    @Override
    public boolean accepts(Network2 network) {
        if (network.getSiteObject() != null) {
            return false;
        }
        if (network.getType().ordinal() >= NetworkType.NetworkTypeClosed.ordinal() && network.getType().ordinal() <= NetworkType.NetworkTypeOpen.ordinal()) {
            return network.isReachable();
        }
        return false;
    }

}
