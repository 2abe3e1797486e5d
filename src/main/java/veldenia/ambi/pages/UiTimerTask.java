/*
 * Timer tick that passes the upgrade page itself to runOnUiThread, so its run executes there.
 */
package veldenia.ambi.pages;

import java.util.TimerTask;

class UiTimerTask extends TimerTask {
    final NetworkUpgradePage owner;

    UiTimerTask(NetworkUpgradePage owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.getCasa().runOnUiThread(owner);
    }
}
