package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.ui.Casa;

class SelectUnitCallback implements ResultListener {
    final SceneView page;
    final int mode;
    final Casa casa;
    final int unitId;

    SelectUnitCallback(SceneView sceneView, int i, Casa casa, int i2) {
        this.page = sceneView;
        this.mode = i;
        this.casa = casa;
        this.unitId = i2;
    }

    @Override
    public void onResult(boolean ok) {
        if (ok) {
            // Mode 0 looks the scene up again by id. Other modes reuse the scene the view already
            // holds.
            if (this.mode == 0) {
                this.page.scene = this.casa.getDomain().getSelectedNetwork().findSceneById(this.unitId);
            }
            // Nothing opens on failure, when no scene was found, or once the activity is going
            // away.
            if (this.page.scene != null && !this.page.getCasa().isDestroyedOrFinishing()) {
                SceneView.openScenePage(this.page.scene, this.page.getCasa(), this.page.getPageManager(), this.page.pageHolder);
            }
        }
    }
}
