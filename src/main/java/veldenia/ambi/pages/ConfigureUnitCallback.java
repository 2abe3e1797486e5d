/*
 * After a successful configuration step, opens the page of the parent of the view's scene. The
 * parent is first configured at the child scene's position in its network and its name is
 * refreshed. A false result does nothing.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.model.Scene2;
import veldenia.ambi.ui.Casa;

class ConfigureUnitCallback implements ResultListener {
    final SceneView page;
    final int siteSceneId;
    final Casa casa;
    final int sceneId;

    ConfigureUnitCallback(SceneView sceneView, int siteSceneId, Casa casa, int sceneId) {
        this.page = sceneView;
        this.siteSceneId = siteSceneId;
        this.casa = casa;
        this.sceneId = sceneId;
    }

    @Override
    public void onResult(boolean ok) {
        if (ok) {
            // A site scene id of 0 re-reads the scene by scene id. Other ids keep the one already
            // in scene.
            if (this.siteSceneId == 0) {
                this.page.scene = this.casa.getDomain().getSelectedNetwork().findSceneById(this.sceneId);
            }
            // A failed lookup leaves scene null, and then no page opens. Nothing opens while the
            // activity is being destroyed or finishing.
            if (this.page.scene != null && !this.page.getCasa().isDestroyedOrFinishing()) {
                Scene2 parentScene = this.page.scene.getParentScene();
                // The parent takes the child's position and network before its name is refreshed
                // and its page opened.
                parentScene.configure(0, 0, this.page.scene.position(), this.page.scene.getNetwork());
                parentScene.updateName(true);
                SceneView.openScenePage(parentScene, this.page.getCasa(), this.page.getPageManager(), this.page.pageHolder);
            }
        }
    }
}
