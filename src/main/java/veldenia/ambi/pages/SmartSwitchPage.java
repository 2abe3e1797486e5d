/*
 * Initialises the inherited control page with a unit's smart switch and its title.
 */
package veldenia.ambi.pages;

import veldenia.ambi.model.Unit;
import veldenia.regent.R;

public class SmartSwitchPage extends ControlListener {

    public void showSmartSwitch(Unit unit) {
        super.init(unit, unit.getSmartSwitch(), 0, R.string.lamp_smartSwitchTitle, null, 0);
    }
}
