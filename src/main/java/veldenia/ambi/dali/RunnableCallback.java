/*
 * On request completion, posts the stored Runnable with zero delay to the network of the unit that
 * owns the UnitInfoReader's device.
 */
package veldenia.ambi.dali;

import veldenia.ambi.gateway.bluetooth.DaliRequest;
import veldenia.ambi.util.UiUtils;

class RunnableCallback implements DaliRequest.RequestCallback {
    final UnitInfoReader device;
    final Runnable runnable;

    RunnableCallback(UnitInfoReader driver, Runnable cb) {
        device = driver;
        runnable = cb;
    }

    @Override
    public void onComplete(DaliRequest con) {
        UiUtils.postDelayed(device.device.getUnit().getNetwork(), runnable, 0);
    }
}
