/*
 * Receives the result of an item picker and, when exactly one Scene2 was picked, wraps it in a
 * conditional SceneRef, appends it to the condition's scene list and rebuilds the condition list
 * view. Any other result, including null, empty or multiple items, is ignored.
 */
package veldenia.ambi.pages;

import android.view.View;
import android.view.ViewGroup;

import veldenia.ambi.model.ActionTarget;
import veldenia.ambi.model.Scene2;
import veldenia.ambi.model.SceneCondition;
import veldenia.ambi.model.SceneRef;
import veldenia.ambi.model.SceneType;
import veldenia.regent.R;

import java.util.List;

/**
 * Callback that adds a picked scene to the condition's scene list.
 */
class SceneConditionAddCallback implements ItemListCallback {
    final View anchorView;
    final SceneSettingsPage fragment;
    final SceneCondition scene;

    SceneConditionAddCallback(SceneSettingsPage fragment, SceneCondition condition, View anchor) {
        this.fragment = fragment;
        this.scene = condition;
        this.anchorView = anchor;
    }

    @Override
    public void onItemsLoaded(List<? extends ActionTarget> items) {
        if (items != null && items.size() == 1 && (items.get(0) instanceof Scene2)) {
            Scene2 selection = (Scene2) items.get(0);
            SceneRef sceneRef = new SceneRef(this.fragment.getCasa(), selection);
            sceneRef.setSceneType(SceneType.SceneTypeConditional);
            // Each newly added conditional scene starts with a duration of 10.
            sceneRef.setDuration(10);
            List<SceneRef> connectedScenes = this.scene.getConditionList();
            connectedScenes.add(sceneRef);
            // The list is set back on the condition after the add, so the change holds whether or
            // not getConditionList returned the live list.
            this.scene.setConditions(connectedScenes);
            // The condition list view is found two parents above the anchor view, so the anchor
            // must sit at that depth inside the settings layout.
            this.fragment.fillConditionSteps((ViewGroup) ((View) this.anchorView.getParent().getParent()).findViewById(R.id.scene_setting_condition_list));
        }
    }
}
