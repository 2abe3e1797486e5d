package veldenia.ambi.pages;

import java.util.List;

import veldenia.ambi.model.ActionTarget;
import veldenia.ambi.model.Scene2;
import veldenia.ambi.model.SceneRef;

/**
 * Adds the scenes picked on the scene select page to the event as targets.
 */
class AddSceneListener implements ItemListCallback {
    final EventPage owner;

    AddSceneListener(EventPage owner) {
        this.owner = owner;
    }

    @Override
    public void onItemsLoaded(List<? extends ActionTarget> items) {
        boolean added = false;
        for (ActionTarget item : items) {
            // addTarget refuses a scene the event already controls.
            if (item instanceof Scene2 && owner.event.addTarget(new SceneRef(owner.getCasa(), (Scene2) item))) {
                added = true;
            }
        }
        if (added) {
            owner.changed = true;
            owner.refreshSceneList(true);
            owner.updateDoneButton();
        }
    }
}
