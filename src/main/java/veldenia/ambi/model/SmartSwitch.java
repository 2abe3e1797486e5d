package veldenia.ambi.model;

import org.json.JSONObject;

/**
 * The wall switch wired to a unit. On the wire its type is the SmartSwitchMode whose ordinal is
 * the action type's config number, the same number the switch_config, pushButton_config and
 * presenceSensor_config texts carry.
 */
public class SmartSwitch extends ControlAction {

    private SmartSwitch(Unit unit) {
        super(unit);
    }

    public SmartSwitch(Unit unit, ControlActionType type) {
        super(unit, type);
    }

    /**
     * Returns null for null JSON or a null unit.
     */
    public static SmartSwitch fromJson(JSONObject json, Unit unit) {
        if (json == null || unit == null) {
            return null;
        }
        SmartSwitch smartSwitch = new SmartSwitch(unit);
        smartSwitch.readJson(json);
        return smartSwitch;
    }

    public static SmartSwitchMode toSwitchType(ControlActionType type) {
        switch (type) {
            case ControlActionTypeControlUnit:
            case ControlActionTypeDimAndSave:
                return SmartSwitchMode.SmartSwitchDimAndSave;
            case ControlActionTypeCycleModes:
                return SmartSwitchMode.SmartSwitchCycleModes;
            case ControlActionTypeControlScene:
            case ControlActionTypeControlScenes:
                return SmartSwitchMode.SmartSwitchControlScenes;
            case ControlActionTypeCycleScenes:
                return SmartSwitchMode.SmartSwitchCycleScenes;
            case ControlActionTypeActiveStandby:
                return SmartSwitchMode.SmartSwitchActiveAndStandby;
            case ControlActionTypeControlUnitTemperature:
                return SmartSwitchMode.SmartSwitch6;
            case ControlActionTypeControlGroup:
                return SmartSwitchMode.SmartSwitch7;
            case ControlActionTypeControlNetwork:
                return SmartSwitchMode.SmartSwitch8;
            case ControlActionTypePresence:
                return SmartSwitchMode.SmartSwitch11;
            case ControlActionTypePresenceAndAbsence:
                return SmartSwitchMode.SmartSwitch12;
            case ControlActionTypeAbsence:
                return SmartSwitchMode.SmartSwitch13;
            case ControlActionTypeControlUnitElement:
                return SmartSwitchMode.SmartSwitch14;
            case ControlActionTypeControlGroupColorTemperature:
                return SmartSwitchMode.SmartSwitch15;
            case ControlActionTypeControlNetworkColorTemperature:
                return SmartSwitchMode.SmartSwitch16;
            case ControlActionTypeResumeAutomationNetwork:
                return SmartSwitchMode.SmartSwitch17;
            case ControlActionTypeResumeAutomationGroup:
                return SmartSwitchMode.SmartSwitch18;
            case ControlActionTypeEmergency:
                return SmartSwitchMode.SmartSwitch19;
            default:
                return SmartSwitchMode.SmartSwitchNone;
        }
    }

    @Override
    public SmartSwitch emptyControl() {
        SmartSwitch result = new SmartSwitch(owner);
        result.copyFrom(this);
        return result;
    }

    @Override
    public void updateTargetId(Unit unit) {
        super.updateTargetId(unit);
        owner = unit;
        if (owner != null) {
            owner.setSmartSwitch(this);
        }
    }
}
