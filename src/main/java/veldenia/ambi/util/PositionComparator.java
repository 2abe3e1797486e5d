/*
 * Orders Positioned items by ascending position(), with equal positions comparing as equal.
 */
package veldenia.ambi.util;

import veldenia.ambi.model.Positioned;

import java.util.Comparator;

final class PositionComparator implements Comparator<Positioned> {
    @Override
    public int compare(Positioned a, Positioned b) {
        return a.position() - b.position();
    }
}
