package veldenia.ambi.pages;

import android.view.View;
import android.widget.TextView;

import veldenia.ambi.model.SceneRef;
import veldenia.regent.R;

class SceneItemUpdater implements ValueListener {
    final SceneSettingsPage page;
    final SceneRef scene;
    final View detailView;

    SceneItemUpdater(SceneSettingsPage page, SceneRef scene, View detailView) {
        this.page = page;
        this.scene = scene;
        this.detailView = detailView;
    }

    @Override
    public void onValueChanged(int fadeTime) {
        // The duration is stored on the scene before setStepLabel updates the detail TextView and
        // the action bar refreshes, so both reflect the new fade time.
        this.scene.setDuration(fadeTime);
        this.page.setStepLabel(this.scene, (TextView) this.detailView.findViewById(R.id.scene_list_item_detail));
        this.page.listener.updateButtons(this.page.getActionBarHelper());
    }

}
