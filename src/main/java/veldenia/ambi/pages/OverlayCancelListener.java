/*
 * Cancels a running pairing overlay. It stops the page, its timers and its updater, keeps the
 * profile of the nearest device if it is known, then reloads the devices and updates the view.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;

import veldenia.ambi.util.CasaLog;

class OverlayCancelListener implements DialogInterface.OnClickListener {
    final PairingPage page;

    OverlayCancelListener(PairingPage page) {
        this.page = page;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        CasaLog.info("overlay cancel");
        this.page.stopped = true;
        this.page.cancelTimers();
        this.page.progressDialog = null;
        // The updater is set to null after stopping, so a second cancel skips the stop.
        if (this.page.updater != null) {
            this.page.updater.stop();
            this.page.updater = null;
        }
        // The profile is replaced only when the nearest device has an entry; otherwise the
        // previous profile stays.
        PairingPage.Entry entry = this.page.findEntry(this.page.nearest, false);
        if (entry != null) {
            this.page.profile = entry.profile;
        }
        // nearest is copied to lastNearest before loadDevices and updateView run.
        this.page.lastNearest = this.page.nearest;
        this.page.loadDevices();
        this.page.updateView(false);
    }

}
