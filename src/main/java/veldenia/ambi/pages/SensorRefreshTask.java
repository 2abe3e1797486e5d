package veldenia.ambi.pages;

import java.util.TimerTask;

/**
 * Timer tick of the sensor list. The cell update runs on the UI thread, at most one at a time: a
 * tick is skipped while the previous update is still pending, and the page's run clears the flag.
 */
class SensorRefreshTask extends TimerTask {
    final SensorListPage page;

    SensorRefreshTask(SensorListPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        if (page.refreshing)
            return;
        page.refreshing = true;
        page.getCasa().runOnUiThread(page);
    }
}
