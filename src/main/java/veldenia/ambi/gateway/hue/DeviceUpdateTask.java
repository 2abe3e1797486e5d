/*
 * Posted by HueDevice.applyUpdate to send the device's pending state through its gateway, stamping
 * lastUpdate so the next send can be spaced 400 ms later.
 */
package veldenia.ambi.gateway.hue;

class DeviceUpdateTask implements Runnable {
    DeviceUpdateTask(HueDevice hue_) {
        device = hue_;
    }

    @Override
    public void run() {
        device.lastUpdate = System.currentTimeMillis();
        if (device.pendingState != null)
            device.gateway.sendState(device.pendingState.toJson(), device);
        // Clearing pendingState lets the next applyUpdate schedule a fresh task.
        device.pendingState = null;
    }

    final HueDevice device;
}
