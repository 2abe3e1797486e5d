/*
 * Keeps the two channel pickers from showing the same value: when one picker reaches the other's
 * value, the other moves one below it, or up to 1 from 0. For example, 3 pushes the other to 2,
 * and 0 pushes it to 1.
 */
package veldenia.ambi.pages;

import android.widget.NumberPicker;

class NumberPickerLinkListener implements NumberPicker.OnValueChangeListener {
    final NetworkPage page;

    NumberPickerLinkListener(NetworkPage networkPage) {
        this.page = networkPage;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        NumberPicker other = picker == this.page.channel0Picker ? this.page.channel1Picker : this.page.channel0Picker;
        if (newVal == other.getValue()) {
            other.setValue(newVal > 0 ? newVal - 1 : newVal + 1);
        }
    }
}
