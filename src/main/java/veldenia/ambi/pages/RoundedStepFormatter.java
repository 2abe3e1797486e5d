/*
 * Rounds the value to the nearest multiple of 50 before the base formatting, e.g. 1234 becomes
 * 1250.
 */
package veldenia.ambi.pages;

import veldenia.ambi.model.ValueFormat;

class RoundedStepFormatter extends ValueFormat {
    final CircadianEditPage owner;

    RoundedStepFormatter(CircadianEditPage pickerPage) {
        owner = pickerPage;
    }

    @Override
    public String format(float f) {
        return super.format(Math.round(f / 50.0f) * 50);
    }
}
