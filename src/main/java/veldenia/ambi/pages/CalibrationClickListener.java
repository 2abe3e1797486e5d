/*
 * Handles the button press of the daylight sensor calibration dialog. The neutral button resets
 * the page's offset, and the positive button parses the entered text, clamps it to 0..1500 and
 * passes it to the page. Any other button is only logged.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;
import android.widget.EditText;

import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

class CalibrationClickListener implements DialogInterface.OnClickListener {

    final DaylightSensorPage page;
    final EditText input;

    CalibrationClickListener(DaylightSensorPage page, EditText input) {
        this.page = page;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CasaLog.info("enterCalibrationValue: " + which);
        String text = input.getText().toString();
        if (which == DialogInterface.BUTTON_NEUTRAL)
            page.resetOffset();
        else if (which == DialogInterface.BUTTON_POSITIVE) {
            // Unparsable text falls back to 10, and the sign is dropped before the cap: "-2000"
            // becomes 2000 and then 1500, while "abc" becomes 10.
            int value = UiUtils.parseIntOrDefault(text, 10);
            value = Math.min(Math.abs(value), 1500);
            page.setOffsetFromValue(value);
        }
    }
}
