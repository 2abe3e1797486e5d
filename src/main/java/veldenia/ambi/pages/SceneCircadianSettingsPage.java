package veldenia.ambi.pages;

import veldenia.ambi.model.ActionTarget;
import veldenia.ambi.model.CircadianProfile;
import veldenia.ambi.model.RegularScene;

import java.util.ArrayList;
import java.util.List;

/**
 * Circadian settings of a regular scene: picks which of the network's circadian profiles the scene
 * follows. The scene stores the profile's id; 0 means no profile.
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
