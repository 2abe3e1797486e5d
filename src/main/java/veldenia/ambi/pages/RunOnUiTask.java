/*
 * Timer task that, on each run, posts the owning page, itself a Runnable, to its activity's UI
 * thread.
 */
package veldenia.ambi.pages;

import java.util.TimerTask;

class RunOnUiTask extends TimerTask {
    final DeviceFoundPage owner;
    RunOnUiTask(DeviceFoundPage owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.getActivity().runOnUiThread(owner);
    }
};
