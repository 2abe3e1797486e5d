package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.model.Scene2;
import veldenia.ambi.ui.Casa;

class ConfigureUnitCallback implements ResultListener {
    final SceneView page;
    final int mode;
    final Casa casa;
    final int unitId;

    ConfigureUnitCallback(SceneView sceneView, int i, Casa casa, int i2) {
        this.page = sceneView;
        this.mode = i;
        this.casa = casa;
        this.unitId = i2;
    }

    @Override
    public void onResult(boolean ok) {
        if (ok) {
            // Mode 0 re-reads the scene by id. Other modes keep the one already in
            // scene.
            if (this.mode == 0) {
                this.page.scene = this.casa.getDomain().getSelectedNetwork().findSceneById(this.unitId);
            }
            // Needs success, a scene found and a live activity. The parent scene is then
            // reconfigured at this scene's position, renamed and opened instead of the scene.
            if (this.page.scene != null && !this.page.getCasa().isDestroyedOrFinishing()) {
                Scene2 parentScene = this.page.scene.getParentScene();
                parentScene.configure(0, 0, this.page.scene.position(), this.page.scene.getNetwork());
                parentScene.updateName(true);
                SceneView.openScenePage(parentScene, this.page.getCasa(), this.page.getPageManager(), this.page.pageHolder);
            }
        }
    }
}
