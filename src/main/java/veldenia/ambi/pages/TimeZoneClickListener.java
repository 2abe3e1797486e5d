/*
 * Applies the time zone picked in a dialog to the network page, marking it changed and refreshing
 * its time zone text and save state.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;

import java.util.TimeZone;

class TimeZoneClickListener implements DialogInterface.OnClickListener {
    final NetworkPage page;
    final TimeZone zone;

    TimeZoneClickListener(NetworkPage networkPage, TimeZone timeZone) {
        page = networkPage;
        zone = timeZone;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        page.changed = true;
        page.timeZone = this.zone;
        page.updateTimeZoneText();
        page.updateSaveState();
    }
}
