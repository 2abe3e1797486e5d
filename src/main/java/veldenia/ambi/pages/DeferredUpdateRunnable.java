/*
 * Opens a scene page on the UI thread in two passes: the first run only marks itself posted and
 * reposts itself through runOnUiThread, and every later run opens the payload scene with the
 * owner's activity and parent popup.
 */
package veldenia.ambi.pages;

import veldenia.ambi.model.Scene2;

class DeferredUpdateRunnable implements Runnable {
    final Scene2 payload;
    final AddOpenListener owner;
    private boolean posted;

    DeferredUpdateRunnable(AddOpenListener owner, Scene2 payload){
        this.owner = owner;
        this.payload = payload;
        this.posted = false;
    }

    @Override
    public void run() {
        if (!this.posted) {
            this.posted = true;
            this.owner.owner.getCasa().runOnUiThread(this);
        } else {
            SceneView.openScenePage(payload, this.owner.owner.getCasa(), this.owner.owner.getParentPopup(), this.owner.owner);
        }
    }
}
