/*
 * Control page for a unit's rotary switch: fetches or creates the switch and initialises it with
 * index 0 and the rotary-switch title.
 */
package veldenia.ambi.pages;

import veldenia.ambi.model.Unit;
import veldenia.regent.R;

public class RotarySwitchPage extends ControlListener {
    public void addRotarySwitch(Unit unit) {
        super.init(unit, unit.getRotarySwitchOrCreate(), 0, R.string.lamp_rotarySwitch, null, 3);
    }
}
