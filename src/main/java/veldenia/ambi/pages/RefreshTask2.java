/*
 * Timer task that, on each tick, hands the owning unpair page, itself a Runnable, to the
 * activity's runOnUiThread.
 */
package veldenia.ambi.pages;

import java.util.TimerTask;

class RefreshTask2 extends TimerTask {
    final UnpairPage owner;

    RefreshTask2(UnpairPage _owner) {
        super();
        owner = _owner;
    }

    @Override
    public void run() {
        owner.getCasa().runOnUiThread(owner);
    }
}
