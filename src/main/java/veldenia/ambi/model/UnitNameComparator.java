/*
 * Orders units by name, ignoring case. The owner field is not used in the comparison.
 */
package veldenia.ambi.model;

import java.util.Comparator;

class UnitNameComparator implements Comparator<Unit> {

    final Network2 owner;

    UnitNameComparator(Network2 owner) {
        this.owner = owner;
    }

    @Override
    public int compare(Unit unit1, Unit unit2) {
        return unit1.name().compareToIgnoreCase(unit2.name());
    }
}
