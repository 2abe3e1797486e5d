package veldenia.ambi.pages;

import android.view.View;

import veldenia.ambi.model.ActionTarget;
import veldenia.ambi.model.CircadianProfile;
import veldenia.ambi.model.RegularScene;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Circadian settings of a regular scene: picks which of the network's circadian profiles the scene
 * follows. The scene stores the profile's id; 0 means no profile. The bar's circadian button opens
 * the network's profile list, where profiles are made and edited.
 */
public class SceneCircadianSettingsPage extends SceneSelectPage implements ItemListCallback {
    private RegularScene scene;
    private ScenePage scenePage;

    public void bindScene(RegularScene scene, ScenePage response) {
        this.scene = scene;
        this.scenePage = response;
        List<ActionTarget> selection = new ArrayList<>();
        for (CircadianProfile profile : scene.getNetwork().getProfiles()) {
            if (profile.getId() == scene.getPriority())
                selection.add(profile);
        }
        setData(scene.getNetwork().getProfiles(), selection, SceneSelectMode.SceneSelectModeSingle, false, false, this);
    }

    /**
     * Lists the network's profiles again each time the page is set up, so profiles made on the
     * profile list show on return.
     */
    @Override
    void onSetup() {
        bindScene(scene, scenePage);
        super.onSetup();
    }

    @Override
    public boolean updateNavigation(boolean becameActive) {
        boolean ok = super.updateNavigation(becameActive);
        PageActionBar bar = getActionBarHelper();
        if (ok && bar != null) {
            bar.setLeftIcon("", "back", UiUtils.getDrawable(getCasa(), R.drawable.icon_back), this, true);
            bar.setLeftSecondIcon("", "profiles", UiUtils.getDrawable(getCasa(), R.drawable.icon_circadian), this, true);
        }
        return ok;
    }

    @Override
    public void onClick(View view) {
        if (view.getTag() == "profiles") {
            CircadianProfilesPage page = (CircadianProfilesPage) getCasa().getUi().showPage("CircadianProfilesPage", CircadianProfilesPage.class, true, true, getParentPopup(), null, null);
            page.setNetwork(scene.getNetwork());
        } else {
            super.onClick(view);
        }
    }

    @Override
    public void onItemsLoaded(List<? extends ActionTarget> items) {
        scene.setDelay(items.size() > 0 ? ((CircadianProfile) items.get(0)).getId() : 0);
        // The scene page's Save button follows the edited scene.
        scenePage.updateButtons(scenePage.getActionBarHelper());
    }

    @Override
    public String toString() {
        return "SceneCircadianSettingsPage: ";
    }
}
