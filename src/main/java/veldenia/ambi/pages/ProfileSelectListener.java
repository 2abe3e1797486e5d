/*
 * Stores the chosen fixture as the pairing page's profile. It clears the current appearance if the
 * new profile has none or does not list its id, then refreshes the page.
 */
package veldenia.ambi.pages;

import veldenia.ambi.model.Fixture;
import veldenia.ambi.util.CasaLog;

class ProfileSelectListener implements AppearanceSelectionPage.SelectionListener {
    final PairingPage owner;

    ProfileSelectListener(PairingPage owner) {
        this.owner = owner;
    }

    @Override
    public void onSelected(Fixture fixture) {
        owner.profile = fixture;
        CasaLog.info(this + "selected profile " + owner.profile);
        if ((owner.appearance != null) &&
                (!owner.profile.hasAppearances() ||
                        !owner.profile.getAppearances().contains(owner.appearance.getId()))) {
            owner.appearance = null;
        }
        owner.updateView(false);
    }
}
