/*
 * Control page for one of a unit's push buttons: selects the button by its bitmap and passes it
 * with the push-button title to ControlListener.init.
 */
package veldenia.ambi.pages;

import veldenia.ambi.model.Unit;
import veldenia.regent.R;

public class PushButtonPage extends ControlListener {
    public void addPushButton(Unit unit, int bitmap) {
        super.init(unit, unit.getPushButton(bitmap), bitmap, R.string.lamp_pushButtonTitle, null, 1);
    }
}
