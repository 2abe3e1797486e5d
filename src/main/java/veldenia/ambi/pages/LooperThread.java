/*
 * Body of a background thread that gives the dimmer view a Handler: it prepares a Looper, binds a
 * new Handler to it, then loops. handler stays null until this runs.
 */
package veldenia.ambi.pages;

import android.os.Handler;
import android.os.Looper;

class LooperThread implements Runnable {
    final DimmerView page;

    LooperThread(DimmerView dimmerView) {
        this.page = dimmerView;
    }

    @Override
    public void run() {
        Looper.prepare();
        this.page.handler = new Handler();
        Looper.loop();
    }
}
