package veldenia.ambi.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import veldenia.ambi.util.CasaLog;

// Receiver to handle the shutdown of the device.

class PowerOffReceiver extends BroadcastReceiver {

    /**
     * The activity that registered this receiver. Casa registers it in onStart and removes it in
     * unregisterReceivers.
     */
    final Casa activity;

    // Constructor to initiate the power-off receiver and set the activity

    PowerOffReceiver(Casa activity) {

        super();
        this.activity = activity;

    }


    // Resets the pages, logging any exception.
    // @param context context instance from where the call is made
    // @param intent intent object used in the broadcasts

    @Override

    public void onReceive(Context context, Intent intent) {

        CasaLog.info(this + " poweroff " + intent);
        try {

            activity.resetPages();

        } catch (Throwable ex) {

            CasaLog.error(this + " onReceive " + ex, ex);

        }
    }
}
