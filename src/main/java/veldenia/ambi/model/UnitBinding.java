/*
 * A ControlAction owned by a Unit: emptyControl copies keep the same owner, and updateTargetId
 * moves ownership to the new unit and registers this binding as that unit's switch.
 */
package veldenia.ambi.model;

public class UnitBinding extends ControlAction {

	UnitBinding(Unit unit) {
		super(unit);
	}

	@Override
	public ControlAction emptyControl() {
		ControlAction emptyControl = new UnitBinding(owner);
		emptyControl.copyFrom(this);
		return emptyControl;
	}

	@Override
	public void updateTargetId(Unit unit) {
		super.updateTargetId(unit);
		owner = unit;
		owner.getSwitchConfig().setSwitch(this);
	}

}
