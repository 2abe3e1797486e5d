/*
 * Control action bound to a Unit, which it calls its owner. fromJson builds one for the given
 * owner and fills it from JSON, returning null for a null object, and emptyControl returns a new
 * instance copied from this one. updateTargetId moves the action to a replacement unit and
 * registers it there through setRotarySwitch.
 */
package veldenia.ambi.model;

import org.json.JSONObject;

public class DeviceUnit extends ControlAction {
	
	public DeviceUnit(Unit device) {
		super(device);
	}
	
	public DeviceUnit(Unit device, ControlActionType type) {
		super(device, type);
	}
	
	public static DeviceUnit fromJson(JSONObject jsonAction, Unit ownerOfQueue) {
		if (jsonAction != null) {
			DeviceUnit deviceUnit = new DeviceUnit(ownerOfQueue);
			deviceUnit.readJson(jsonAction);
			return deviceUnit;
		}
		return null;
	}

	@Override
	public ControlAction emptyControl() {
		ControlAction clone = new DeviceUnit(owner);
		clone.copyFrom(this);
		return clone;
	}

	@Override
	public void updateTargetId(Unit replacement) {
		super.updateTargetId(replacement);
		
		// Point to another Unit in the network.
		this.owner = replacement;
		this.owner.setRotarySwitch(this);
	}
	
}
