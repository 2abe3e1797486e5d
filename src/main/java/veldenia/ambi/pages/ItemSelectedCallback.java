/*
 * When a fixture is picked in the appearance selection, sets it as the unit's override and removes
 * the unit page from navigation.
 */
package veldenia.ambi.pages;

import veldenia.ambi.model.Fixture;

class ItemSelectedCallback implements AppearanceSelectionPage.SelectionListener {
    final veldenia.ambi.pages.UnitPage page;

    ItemSelectedCallback(veldenia.ambi.pages.UnitPage unitPage) {
        this.page = unitPage;
    }

    @Override
    public void onSelected(Fixture unitProfile) {
        page.unit.setOverride(unitProfile);
        page.removeFromNavigation();
    }
}
