/*
 * When a device request completes, copies the unit's current state into the scene, sets its cycle
 * flag and restyles the mode label. This happens whether or not the request succeeded.
 */
package veldenia.ambi.pages;

import android.widget.TextView;

import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.model.Scene;

class DeviceUpdateCallback implements ResultListener {
    DeviceUpdateCallback(UnitPage owner, Scene device, TextView view) {
        this.owner = owner;
        this.device = device;
        this.label = view;
    }
    @Override
    public void onResult(boolean success) {
        device.setState(device.getUnit().getState());
        device.setCycle(true);
        owner.styleModeTag(label);
    }
    final Scene device;
    final TextView label;
    final UnitPage owner;
}
