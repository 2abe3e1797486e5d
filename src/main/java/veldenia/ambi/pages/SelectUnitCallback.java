package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.ui.Casa;

class SelectUnitCallback implements ResultListener {
    final SceneView page;
    final int siteSceneId;
    final Casa casa;
    final int sceneId;

    SelectUnitCallback(SceneView sceneView, int siteSceneId, Casa casa, int sceneId) {
        this.page = sceneView;
        this.siteSceneId = siteSceneId;
        this.casa = casa;
        this.sceneId = sceneId;
    }

    @Override
    public void onResult(boolean ok) {
        if (ok) {
            // A site scene id of 0 looks the scene up again by scene id. Other ids reuse the scene
            // the view already holds.
            if (this.siteSceneId == 0) {
                this.page.scene = this.casa.getDomain().getSelectedNetwork().findSceneById(this.sceneId);
            }
            // Nothing opens on failure, when no scene was found, or once the activity is going
            // away.
            if (this.page.scene != null && !this.page.getCasa().isDestroyedOrFinishing()) {
                SceneView.openScenePage(this.page.scene, this.page.getCasa(), this.page.getPageManager(), this.page.pageHolder);
            }
        }
    }
}
