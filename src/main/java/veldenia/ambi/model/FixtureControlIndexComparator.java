/*
 * Sorts fixture controls by ascending getChannelCount, comparing them by subtracting one count
 * from the other.
 */
package veldenia.ambi.model;

import java.util.Comparator;

class FixtureControlIndexComparator implements Comparator<FixtureControl> {
    final Fixture owner;

    FixtureControlIndexComparator(Fixture owner) {
        this.owner = owner;
    }

    @Override
    public int compare(FixtureControl o1, FixtureControl o2) {
        return o1.getChannelCount() - o2.getChannelCount();
    }
}
