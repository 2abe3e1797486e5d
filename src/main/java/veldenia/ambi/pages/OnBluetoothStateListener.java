/*
 * When the Bluetooth check succeeds, opens the scene type picker on the scene grid page. It calls
 * requireManagerRole first unless the page is in edit mode. A false result does nothing.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;

class OnBluetoothStateListener implements ResultListener {
    OnBluetoothStateListener(SceneGridPage page) {
        this.owner = page;
    }
    @Override
    public void onResult(boolean result) {
        if (result) {
            if (!this.owner.editMode) {
                this.owner.requireManagerRole();
            }
            this.owner.showSceneTypePicker();
        }
    }

    final SceneGridPage owner;
}
