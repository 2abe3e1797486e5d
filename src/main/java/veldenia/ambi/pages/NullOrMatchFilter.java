package veldenia.ambi.pages;

import veldenia.ambi.model.Network2;

/**
 * Filter that accepts every network when no site is set, else only matching ones.
 */
class NullOrMatchFilter implements NetworkPredicate {
    final DeviceFoundPage owner;

    NullOrMatchFilter(DeviceFoundPage owner) {
        this.owner = owner;
    }

    @Override
    public boolean accepts(Network2 network) {
        // A null commonSite means no restriction; otherwise getGrade() must match it under ==.
        return this.owner.commonSite == null || network.getGrade() == this.owner.commonSite;
    }
}
