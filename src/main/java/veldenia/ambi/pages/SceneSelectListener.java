/*
 * Stores the targets chosen in a list as a parameter of the owner's control action, then refreshes
 * the owner's window background.
 */
package veldenia.ambi.pages;

import veldenia.ambi.model.ActionTarget;
import veldenia.ambi.model.ControlAction;

import java.util.List;

class SceneSelectListener implements ItemListCallback {
    final ControlListener owner;
    final veldenia.ambi.model.ActionParameter item;
    final SceneSelectMode mode;

    SceneSelectListener(final ControlListener owner, final veldenia.ambi.model.ActionParameter item, final SceneSelectMode mode) {
        this.owner = owner;
        this.item = item;
        this.mode = mode;
    }

    @Override
    public void onItemsLoaded(List<? extends ActionTarget> targets) {
        Object value = targets;
        final ControlAction action = this.owner.action;
        final veldenia.ambi.model.ActionParameter key = this.item;
        // Single mode stores only the first target, or null for a null or empty list; for example
        // [a, b] stores a and [] stores null. Other modes store the list as given, null included.
        if (this.mode == SceneSelectMode.SceneSelectModeSingle) {
            if (targets != null && targets.size() > 0) {
                value = targets.get(0);
            } else {
                value = targets = null;
            }
        }

        action.setParameter(key, value);
        this.owner.updateWindowBackground();
    }
}
