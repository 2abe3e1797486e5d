/*
 * Timer callback that starts calibration on the UI thread once a task exists; setting the running
 * flag before posting keeps later ticks from posting it again.
 */
package veldenia.ambi.pages;

import java.util.TimerTask;

class DelayedRunTask extends TimerTask {
    final BeaconSetupPage owner;

    DelayedRunTask(BeaconSetupPage beaconSetupPage) {
        owner = beaconSetupPage;
    }

    @Override
    public void run() {
        if (owner.calibrationTask != null && !owner.calibrationRunning) {
            owner.calibrationRunning = true;
            owner.getCasa().runOnUiThread(owner);
        }
    }
}
