/*
 * Forwards a click to the DeviceFoundPage only when the clicked view's tag is a Network2 that the
 * given predicate accepts.
 */
package veldenia.ambi.pages;

import android.view.View;

import veldenia.ambi.model.Network2;

/**
 * Filtered click listener for network selection.
 */
class FilteredClickListener implements View.OnClickListener {
    final NetworkPredicate filter;
    final DeviceFoundPage owner;

    FilteredClickListener(DeviceFoundPage owner, NetworkPredicate filter) {
        this.owner = owner;
        this.filter = filter;
    }

    @Override
    public void onClick(View v) {
        // Null views and views without a Network2 tag are dropped, so the page never sees them.
        if (v != null && (v.getTag() instanceof Network2) && this.filter.accepts((Network2) v.getTag())) {
            this.owner.onClick(v);
        }
    }
}
