/*
 * Timer tick for NearbyDevicesPage: while a refresh task exists and no refresh is pending, it
 * marks one pending and posts the page to the UI thread.
 */
package veldenia.ambi.pages;

import java.util.TimerTask;

class PageTimerTask extends TimerTask {
    final NearbyDevicesPage page;

    PageTimerTask(final NearbyDevicesPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        if(this.page.refreshTask != null && !this.page.refreshPending) {
            // The flag is set before posting, so later ticks queue nothing until it is reset.
            this.page.refreshPending = true;
            this.page.getCasa().runOnUiThread(this.page);
        }

    }
}
