/*
 * Takes the first chosen target as the BeaconSetupPage beacon's scene and marks the page changed;
 * an empty selection keeps the old scene.
 */
package veldenia.ambi.pages;

import veldenia.ambi.model.ActionTarget;
import veldenia.ambi.model.Scene2;

import java.util.List;

class SelectionListener implements ItemListCallback {
    final BeaconSetupPage page;

    SelectionListener(final BeaconSetupPage page) {
        this.page = page;
    }

    @Override
    public void onItemsLoaded(List<? extends ActionTarget> actionTargets) {
        // A null list is not checked, and the cast requires the first target to be a Scene2.
        if (actionTargets.size() > 0) {
            this.page.beacon.setScene((Scene2) actionTargets.get(0));
            this.page.changed = true;
        }
    }
}
