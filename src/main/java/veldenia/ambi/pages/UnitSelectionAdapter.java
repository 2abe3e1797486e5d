package veldenia.ambi.pages;

import veldenia.ambi.model.ButtonAction;
import veldenia.ambi.model.ButtonConfig;
import veldenia.ambi.model.Unit;

class UnitSelectionAdapter  implements DeviceChangeListener {

    final UnitPage page;
    final ButtonConfig unit;

    UnitSelectionAdapter(UnitPage page, ButtonConfig unit) {
        this.page = page;
        this.unit = unit;
    }

    @Override
    public void unitDeselected(Unit object) {

    }

    @Override
    public void unitSelected(Unit object) {
        // A null choice is ignored.
        if (object != null) {
            // Sets the chosen unit as the control target of the button at this config's index,
            // then redraws that button.
            page.unit.getSwitchConfig().findButton(unit.getIndex(), true).setTarget(object, ButtonAction.ButtonActionControlUnit);
            page.refreshButton(unit);
        }
    }
}
