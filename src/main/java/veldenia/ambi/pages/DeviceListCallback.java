package veldenia.ambi.pages;

import java.util.Collection;
import java.util.List;

import veldenia.ambi.model.ActionTarget;
import veldenia.ambi.model.Unit;

class DeviceListCallback implements ItemListCallback {

    final SceneDaylightSettingsPage sceneDaylightSettingsPage;

    DeviceListCallback(SceneDaylightSettingsPage sceneDaylightSettingsPage) {
        this.sceneDaylightSettingsPage = sceneDaylightSettingsPage;
    }

    @Override
    public void onItemsLoaded(List<? extends ActionTarget> units) {
        // Replaces the scene's sensors with the loaded list; null or empty leaves none. Items are
        // taken as Units unchecked. The subtitle is refreshed in every case.
        sceneDaylightSettingsPage.scene.getFixtures().clear();
        if (units != null && units.size() > 0) {
            sceneDaylightSettingsPage.scene.getFixtures().addAll((Collection<? extends Unit>) units);
        }
        sceneDaylightSettingsPage.updateSensorsSubtitle();
    }
}
