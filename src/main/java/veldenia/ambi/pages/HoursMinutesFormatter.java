/*
 * Formats a decimal hour value as hours and zero-padded minutes, e.g. 1.5 becomes "1:30".
 */
package veldenia.ambi.pages;

import java.util.Locale;

import veldenia.ambi.model.ValueFormat;

class HoursMinutesFormatter extends ValueFormat {
    final CircadianEditPage owner;

    HoursMinutesFormatter(CircadianEditPage pickerPage) {
        owner = pickerPage;
    }

    @Override
    public String format(float f) {
        int minutes = Math.round((f - ((float) Math.floor(f))) * 60.0f);
        int hours = Math.round((float) Math.floor(f));
        // Rounding can give 60 minutes, e.g. 2.999 gives 59.94 rounded to 60, so it carries into
        // the hour and prints "3:00".
        if (minutes >= 60) {
            hours++;
            minutes -= 60;
        }
        return String.format(Locale.US, "%d:%02d", new Object[]{Integer.valueOf(hours), Integer.valueOf(minutes)});
    }
}
