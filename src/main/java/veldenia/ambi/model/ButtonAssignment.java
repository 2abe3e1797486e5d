/*
 * Holds one switch button's assignment: a raw type, an action code, a target id, and the resolved
 * target object. JSON stores only type, action code and target id, so after fromJson the object
 * stays null until resolveTarget looks it up in the unit's network by that id. setTarget and
 * setUnitElement update both the id and the object. They call the owning SwitchConfig's save only
 * when the action, id or element index actually changed. toControlAction turns the assignment into
 * a UnitBinding, and toString gives its display label.
 */
package veldenia.ambi.model;

import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ButtonAssignment {

    /**
     * Kept as given; toControlAction uses it as the binding's index.
     */
    private int type = 0;
    private ButtonActionCode action = new ButtonActionCode(ButtonAction.ButtonActionNone);
    /**
     * Scene, device or group id, depending on the action; setTarget uses 0xFF for a network target
     * and 0 when there is no target.
     */
    private int targetId;
    /**
     * Null until resolveTarget or one of the setters fills it.
     */
    private Object targetObject;
    private final SwitchConfig owner;
    private final Casa context;

    public ButtonAssignment(Casa context, SwitchConfig switchConfig) {
        this.context = context;
        this.owner = switchConfig;
    }

    public ButtonAction getAction() {
        return action.getAction();
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Clears the object first, so actions without a lookup, such as all-units or none, end with a
     * null target. Scenes are found by scene id, both unit actions by device id, and the group and
     * both resume actions through findCellById.
     */
    public void resolveTarget(Unit dev) {
        targetObject = null;
        Network2 n = dev.getOwner();
        switch (action.getAction()) {
            case ButtonActionControlScene:
                targetObject = n.findSceneById(targetId);
                break;
            case ButtonActionControlUnit:
            case ButtonActionControlUnitElementFirmware:
                targetObject = n.findUnitById(targetId);
                break;
            case ButtonActionControlGroup:
            case ButtonActionControlResumeAutomationGroup:
            case ButtonActionControlResumeAutomation:
                targetObject = n.findCellById(targetId);
                break;
            default:
                break;
        }
    }

    public void setUnitElement(UnitElementTarget target) {
        // Snapshots the old action, id and index so the change test below can compare against
        // them.
        ButtonAction oldAction = action.getAction();
        int oldTargetId = targetId;
        int oldIndex = action.getIndex();

        Unit u = target.getUnit();
        FixtureControl parameter = target.getElement();
        // setAction resets the index to 0, so setIndex has to follow it.
        action.setAction(ButtonAction.ButtonActionControlUnitElementFirmware);
        action.setIndex(parameter.getIndex());
        targetObject = u;
        targetId = u.getDeviceId();
        // Saves only on a real change. For example, picking a different control on the same unit
        // changes only the index and still saves.
        if (oldAction != action.getAction() || oldTargetId != targetId || (action.isUnitElement() && oldIndex != action.getIndex())) {
            owner.save();
        }
    }

    /**
     * Sets the action first, then derives the id and object from the target's runtime type. Any
     * other target, null included, keeps its object only for the resume-automation action;
     * otherwise the action falls back to none, and both cases get id 0.
     */
    public void setTarget(Object target, ButtonAction action) {
        ButtonAction oldAction = this.action.getAction();
        int oldTargetId = targetId;
        this.action.setAction(action);
        if(target instanceof Scene2) {
            targetId = ((Scene2)target).getSceneId();
            targetObject = target;
        } else if (target instanceof Unit) {
            Unit u = (Unit) target;
            targetObject = target;
            targetId = u.getDeviceId();
        } else if (target instanceof Cell) {
            Cell g = (Cell) target;
            targetObject = target;
            targetId = g.getGroupId();
        } else if (target instanceof Network2) {
            targetObject = null;
            targetId = 0xFF;
        } else {
            if (action == ButtonAction.ButtonActionControlResumeAutomation) {
                targetObject = target;
            } else {
                targetObject = null;
                this.action.setAction(ButtonAction.ButtonActionNone);
            }
            targetId = 0;
        }
        
        // The element index is not compared here, because setAction above has already zeroed it.
        if (oldAction != this.action.getAction() || oldTargetId != targetId) {
            owner.save();
        }
    }

    public ButtonActionCode getActionCode() {
        return action;
    }

    public JSONObject toJson() {
        // Re-reads the group id from a Cell target so the exported id follows the cell's current
        // group id.
        if(targetObject instanceof Cell) {
            Cell g = (Cell) targetObject;
            targetId = g.getGroupId();
        }
        JSONObject object = new JSONObject();
        try {
            object.put("type", type);
            // A null action code is written as 0.
            object.put("action", action != null ? action.toCode() : 0);
            object.put("target", targetId);
        } catch(JSONException ex) {
            CasaLog.error("Button: export " + ex, ex);
        }
        return object;
    }

    /**
     * Returns null for a null root. Missing keys default to 0, which decodes to ButtonActionNone
     * with target id 0.
     */
    public static ButtonAssignment fromJson(Casa context, SwitchConfig switchConfig, JSONObject root) {
        if (root != null) {
            ButtonAssignment assignment = new ButtonAssignment(context, switchConfig);
            assignment.type = root.optInt("type", 0);
            assignment.action = ButtonActionCode.fromCode(root.optInt("action", 0));
            assignment.targetId = root.optInt("target");
            return assignment;
        }
        return null;
    }

    public int getType() {
        return type;
    }

    public Object getTarget() {
        return targetObject;
    }

    public int getTargetId() {
        return targetId;
    }

    /**
     * The binding's action type and parameter depend on the button action; actions without a case,
     * such as none, leave the binding's defaults untouched.
     */
    UnitBinding toControlAction() {
        UnitBinding action = new UnitBinding(owner.getOwner());
        action.setIndex(type);
        switch (getAction()) {
            case ButtonActionControlUnit:
                action.setType(ControlActionType.ControlActionTypeControlUnit);
                action.setParameter(ActionParameter.ActionParameterUnit, targetObject);
                break;
            // The group resume action produces the same binding as a plain group action.
            case ButtonActionControlGroup:
            case ButtonActionControlResumeAutomationGroup:
                action.setType(ControlActionType.ControlActionTypeControlGroup);
                action.setParameter(ActionParameter.ActionParameterGroup, targetObject);
                break;
            case ButtonActionControlScene:
                action.setType(ControlActionType.ControlActionTypeControlScene);
                action.setParameter(ActionParameter.ActionParameterScene, targetObject);
                break;
            // Network-wide actions carry no parameter, only a type.
            case ButtonActionControlAllUnits:
                action.setType(ControlActionType.ControlActionTypeControlNetwork);
                break;
            case ButtonActionControlUnitElementFirmware: {
                // The element is looked up on the target unit's fixture by the stored index.
                // If the unit, fixture or that control is missing, no action type or parameter is set.
                Unit unit = targetObject instanceof Unit ? (Unit) targetObject : null;
                int index = this.action.getIndex();
                Fixture fixture = unit != null ? unit.getFixture() : null;
                FixtureControl element = fixture != null ? fixture.findControlByIndex(index) : null;
                if (element != null) {
                    action.setType(ControlActionType.ControlActionTypeControlUnitElement);
                    action.setParameter(ActionParameter.ActionParameterUnit, targetObject);
                    action.setTargetId(element.getIndex());
                }
                break;
            }
            // Network-wide resume, like all-units, needs no target parameter.
            case ButtonActionControlResumeAutomation:
                action.setType(ControlActionType.ControlActionTypeResumeAutomationNetwork);
                break;
            default:
                break;
        }
        return action;
    }

    @Override
    public String toString() {
        // Returns an empty string when the action has no label or the target cannot supply one.
        String result = "";
        switch (action.getAction()) {
            case ButtonActionControlUnit:
            case ButtonActionControlGroup:
            case ButtonActionControlResumeAutomationGroup:
            case ButtonActionControlScene:
                // Only targets implementing ActionTarget give a name, so an unresolved target
                // leaves the label empty.
                if (targetObject instanceof ActionTarget) {
                    result = ((ActionTarget) targetObject).name();
                }
                break;
            case ButtonActionControlAllUnits:
                result = UiUtils.getString(context, R.string.lamps_allLamps);
                break;
            // Uses the same index-to-control lookup as toControlAction, formatted by
            // UnitElementTarget as unit name and parameter text.
            case ButtonActionControlUnitElementFirmware:
                if (targetObject instanceof Unit) {
                    Unit unit = (Unit) targetObject;
                    int index = action.getIndex();
                    Fixture fixture = unit.getFixture();
                    FixtureControl element = fixture != null ? fixture.findControlByIndex(index) : null;
                    if(element != null) {
                        UnitElementTarget target = new UnitElementTarget(unit, element);
                        result = target.toString();
                    }
                }
                break;
            default:
                break;
        }
        return result;
    }
}
