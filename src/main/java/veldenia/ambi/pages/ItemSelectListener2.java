/*
 * Handles the targets picked in a list for CircadianProfilesPage: when exactly one circadian
 * profile was picked, a copy of it is added to the page's network and the list is reloaded. A
 * null, empty, multiple or non-profile selection changes nothing.
 */
package veldenia.ambi.pages;

import veldenia.ambi.model.ActionTarget;
import veldenia.ambi.model.CircadianProfile;

import java.util.List;

class ItemSelectListener2 implements ItemListCallback {
    final CircadianProfilesPage page;

    ItemSelectListener2(final CircadianProfilesPage page) {
        this.page = page;
    }

    @Override
    public void onItemsLoaded(List<? extends ActionTarget> actionTargets) {
        if (actionTargets != null && actionTargets.size() == 1) {
            ActionTarget target;
            if ((target = actionTargets.get(0)) instanceof CircadianProfile) {
                CircadianProfile profile;
                (profile = ((CircadianProfile)target).copy()).setNetwork(this.page.network);
                profile.setId(0);
                profile.setRevision(1);
                this.page.network.addCircadianProfile(profile);
                this.page.reloadList();
                return;
            }
        }
    }
}
