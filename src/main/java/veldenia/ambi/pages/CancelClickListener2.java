/*
 * Dialog button listener that reports a negative outcome: whichever button it is attached to, a
 * click calls the stored ResultListener with false, so the waiting operation treats the dialog as
 * declined.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;

import veldenia.ambi.gateway.bluetooth.ResultListener;

class CancelClickListener2 implements DialogInterface.OnClickListener {
    final ResultListener callback;
    final NearbyDevicesPage host;

    CancelClickListener2(NearbyDevicesPage nearbyDevicesPage, ResultListener resultListener) {
        this.host = nearbyDevicesPage;
        this.callback = resultListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.callback.onResult(false);
    }
}
