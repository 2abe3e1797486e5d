package veldenia.ambi.pages;

import veldenia.ambi.model.ActionParameter;
import veldenia.ambi.model.Unit;

/**
 * Takes the unit picked in the unit grid as the value of a unit parameter of the edited control
 * action. Cancelling the grid picks null, which keeps the current value.
 */
class UnitPushButtonListener implements DeviceChangeListener {
    final ControlListener owner;
    final ActionParameter parameter;

    UnitPushButtonListener(ControlListener owner, ActionParameter parameter) {
        this.owner = owner;
        this.parameter = parameter;
    }

    @Override
    public void unitDeselected(Unit unit) {
    }

    @Override
    public void unitSelected(Unit unit) {
        if (unit != null) {
            owner.action.setParameter(parameter, unit);
            owner.updateWindowBackground();
        }
    }
}
