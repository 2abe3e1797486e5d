/*
 * Handles the result for one device in NetworkSetupPage's adding loop, where the head of the list
 * is the device just tried. It then calls connectDevices again with the same list, total and
 * dialog.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.gateway.bluetooth.auth.BluetoothUnit;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.util.List;

class DeviceAddCallback implements ResultListener {
    final NetworkSetupPage owner;
    final List list;
    final UiUtils.DialogHandle callback;
    final int total;
    final BluetoothUnit info;

    DeviceAddCallback(final NetworkSetupPage owner, final List list, final UiUtils.DialogHandle callback, final int total, final BluetoothUnit info) {
        this.owner = owner;
        this.list = list;
        this.callback = callback;
        this.total = total;
        this.info = info;
    }

    @Override
    public void onResult(boolean success) {
        // The tried device is always removed first, so on success the list shrinks by one.
        this.list.remove(0);
        if(success) {
            // The done count is total minus what remains: with total 5 and 3 left after removal,
            // the message gets 2 and 5.
            this.callback.setMessage(UiUtils.formatString(this.owner.getCasa(), R.string.more_network_setup_adding_devices, new Object[]{Integer.valueOf(this.total - this.list.size()), Integer.valueOf(this.total)}));
        } else {
            // A failed device moves to the tail, so the list keeps its size and the other devices
            // come before it.
            this.list.add(this.info);
        }

        this.owner.connectDevices(this.list, this.total, this.callback);
    }
}
