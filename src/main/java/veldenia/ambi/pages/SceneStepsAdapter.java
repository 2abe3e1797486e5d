package veldenia.ambi.pages;

import android.view.View;
import android.widget.LinearLayout;

import veldenia.ambi.model.ActionTarget;
import veldenia.ambi.model.SceneRef;
import veldenia.ambi.ui.Casa;
import veldenia.regent.R;

import java.util.List;

/**
 * Drag reordering of an animation scene's steps on the scene settings page. The new order is
 * stored on the scene.
 */
class SceneStepsAdapter extends DragReorderHandler {
    final SceneSettingsPage page;

    SceneStepsAdapter(SceneSettingsPage page) {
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
        return content != null ? (LinearLayout) content.findViewById(R.id.scene_setting_steps_list) : null;
    }

    /**
     * A copy of the steps; setItems writes the reordered copy back.
     */
    @Override
    protected List<? extends ActionTarget> getItems() {
        return page.scene.getColorStates();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void setItems(List<? extends ActionTarget> list) {
        page.scene.setMembers((List<SceneRef>) list);
        page.listener.updateButtons(page.getActionBarHelper());
    }
}
