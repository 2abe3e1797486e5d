/*
 * Orders units by name, ignoring case, for sorting unit lists; both names must be non-null.
 */
package veldenia.ambi.model;

import java.util.Comparator;

class UnitNameComparator2 implements Comparator<Unit> {
    final Network2 network;

    UnitNameComparator2(Network2 network) {
        this.network = network;
    }

    @Override
    public int compare(Unit lhs, Unit rhs) {
        return lhs.name().compareToIgnoreCase(rhs.name());
    }
}
