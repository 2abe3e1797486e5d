package veldenia.ambi.pages;

import java.util.TimerTask;

/*
* Timer task which runs the page on the UI thread
*/

class UiRunnableTask extends TimerTask {
    final HueGatewayPage h;

    /**
     * Timer task that runs the page on the UI thread rather than on the timer's thread.
     */
    UiRunnableTask(HueGatewayPage h) {
        this.h = h;
    }

    @Override
    public void run() {
        h.getCasa().runOnUiThread(h);
    }
}
