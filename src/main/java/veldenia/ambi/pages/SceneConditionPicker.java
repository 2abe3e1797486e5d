package veldenia.ambi.pages;

import android.view.View;
import android.widget.LinearLayout;

import veldenia.ambi.model.ActionTarget;
import veldenia.ambi.model.SceneCondition;
import veldenia.ambi.model.SceneRef;
import veldenia.ambi.ui.Casa;
import veldenia.regent.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Drag reordering of the scenes of a conditional scene's conditions, also from one condition to
 * another. The items are every condition's scenes, each list followed by that condition's default
 * condition, which marks its end as a drop target.
 */
class SceneConditionPicker extends DragReorderHandler {
    final SceneSettingsPage page;

    SceneConditionPicker(SceneSettingsPage page) {
        this.page = page;
    }

    @Override
    protected Casa getActivity() {
        return page.getCasa();
    }

    @Override
    protected int getDragHandleId() {
        return R.id.scene_list_item_move;
    }

    @Override
    protected LinearLayout getContainerLayout() {
        View content = page.getContentView();
        return content != null ? (LinearLayout) content.findViewById(R.id.scene_setting_condition_list) : null;
    }

    @Override
    protected List<? extends ActionTarget> getItems() {
        List<SceneRef> items = new ArrayList<>();
        for (SceneCondition condition : page.scene.getConditions()) {
            items.addAll(condition.getConditionList());
            items.add(condition.getDefaultCondition());
        }
        return items;
    }

    /**
     * Each condition gets back the scenes that now name it as owner, in list order. A moved scene
     * already took the owner of its drop target.
     */
    @Override
    protected void setItems(List<? extends ActionTarget> list) {
        for (SceneCondition condition : page.scene.getConditions()) {
            List<SceneRef> scenes = new ArrayList<>();
            for (ActionTarget item : list) {
                SceneRef ref = (SceneRef) item;
                if (ref.getOwner() == condition && ref != condition.getDefaultCondition())
                    scenes.add(ref);
            }
            condition.setConditions(scenes);
        }
        page.listener.updateButtons(page.getActionBarHelper());
    }
}
