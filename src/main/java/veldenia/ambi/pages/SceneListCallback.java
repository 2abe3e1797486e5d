/*
 * Adds a scene step when an item picker returns exactly one target and that target is a Scene2;
 * the new step gets the duration of the page's last step. Null, empty, multiple or non-scene
 * results are ignored.
 */
package veldenia.ambi.pages;

import java.util.List;

import veldenia.ambi.model.ActionTarget;
import veldenia.ambi.model.Scene2;

class SceneListCallback implements ItemListCallback {
    final SceneSettingsPage page;

    SceneListCallback(SceneSettingsPage page) {
        this.page = page;
    }

    @Override
    public void onItemsLoaded(List<? extends ActionTarget> targets) {
        if (targets != null && targets.size() == 1) {
            ActionTarget target = targets.get(0);
            if (target instanceof Scene2) {
                this.page.addNewStep((Scene2) target, this.page.getLastStepDuration());
            }
        }
    }

}
