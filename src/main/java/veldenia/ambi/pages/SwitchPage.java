package veldenia.ambi.pages;

import veldenia.ambi.model.ButtonConfig;
import veldenia.ambi.model.Unit;
import veldenia.regent.R;

public class SwitchPage extends ControlListener {

    /**
     * Sets up the control list for one button of the unit's switch, titled with the button's
     * name. Control type 4 is the switch button row, as in UnitPage's button labels.
     */
    public void setButton(Unit unit, ButtonConfig button) {
        super.init(unit, unit.getSwitchConfig().findSwitch(button.getIndex(), true), button.getIndex(), R.string.lamp_pushButtonTitle, button.getName(), 4);
    }
}
