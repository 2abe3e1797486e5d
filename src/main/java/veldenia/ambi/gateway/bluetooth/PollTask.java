/*
 * Timer task that forwards each tick to its DeviceAction's onTick; DeviceAction.startTimer
 * schedules it every 500 ms.
 */
package veldenia.ambi.gateway.bluetooth;

import java.util.TimerTask;

class PollTask extends TimerTask {
    final DeviceAction owner;

    PollTask(DeviceAction owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.onTick();
    }
}
