/*
 * On its first run with a scene present, it re-posts itself to the UI thread; later runs show the
 * scene view if it is selected and hide it otherwise.
 */
package veldenia.ambi.pages;

class DeferredUpdate implements Runnable {
    private boolean posted;
    final SceneView owner;

    DeferredUpdate(SceneView sceneView) {
        this.owner = sceneView;
    }

    public void run() {
        // Nothing happens while scene is null.
        if (this.owner.scene != null) {
            if (!this.posted) {
                this.posted = true;
                this.owner.getCasa().runOnUiThread(this);
            } else if (this.owner.selected) {
                this.owner.show();
            } else {
                this.owner.hide();
            }
        }
    }
}
