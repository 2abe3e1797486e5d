/*
 * Formats a picker's channel number as a frequency label in 2 MHz steps: channel 0 shows "2403
 * Mhz" and channel 5 shows "2413 Mhz".
 */
package veldenia.ambi.pages;

import android.widget.NumberPicker;

import java.util.Locale;

class ChannelFormatter implements NumberPicker.Formatter {
    final NetworkPage page;

    ChannelFormatter(NetworkPage page) {
        this.page = page;
    }

    @Override
    public String format(int channel) {
        return String.format(Locale.US,"%d Mhz", 2*channel + 2403);
    }
}
