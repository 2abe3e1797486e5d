/*
 * Stores one unit's switch setup in one of two forms, chosen by the firmware grade of the unit's
 * owner. The extended grade uses UnitBinding entries under "switches"; every other grade uses
 * ButtonAssignment entries under "buttons" plus an exclusive-scenes flag. The long-press and
 * toggle flags apply to both forms. Changes are written back through owner.setSwitchConfig(this),
 * and refreshAll re-resolves stored references after a load.
 */
package veldenia.ambi.model;

import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SwitchConfig {
    private final Casa casa;
    private final Unit owner;
    /**
     * The button form, read and edited when the grade is not extended.
     */
    private final List<ButtonAssignment> buttons;
    /**
     * The binding form, read and edited when the grade is extended.
     */
    private final List<UnitBinding> switches;
    private boolean exclusiveScenes;
    /**
     * Defaults to true, both here and when the JSON key is missing.
     */
    private boolean longPressAllOff = true;
    private boolean toggleDisabled = false;

    public SwitchConfig(Casa casa, Unit unit) {
        this.casa = casa;
        this.owner = unit;
        buttons = new ArrayList<>();
        switches = UiUtils.newList();
    }

    public static SwitchConfig fromJson(Casa casa, JSONObject j, Unit unit) {
        if (j != null) {
            SwitchConfig swc = new SwitchConfig(casa, unit);
            // The grade decides which array is read; the other array and exclusiveScenes are
            // ignored for the extended grade.
            if (unit.getOwner().getGrade() == FirmwareGrade.FirmwareGradeExtended) {
                JSONArray ss = j.optJSONArray("switches");
                if (ss != null && ss.length() > 0) {
                    for (int i = 0; i < ss.length(); i++) {
                        JSONObject b = ss.optJSONObject(i);
                        UnitBinding bind = new UnitBinding(unit);
                        bind.readJson(b);
                        swc.switches.add(bind);
                    }
                }
            } else {
                JSONArray bs = j.optJSONArray("buttons");
                if (bs != null && bs.length() > 0) {
                    for (int i = 0; i < bs.length(); i++) {
                        final JSONObject buttonObject = bs.optJSONObject(i);
                        // Entries that ButtonAssignment.fromJson returns as null are skipped.
                        ButtonAssignment assignment = ButtonAssignment.fromJson(casa, swc, buttonObject);
                        if (assignment != null) {
                            swc.buttons.add(assignment);
                        }
                    }
                }
                swc.exclusiveScenes = j.optBoolean("exclusiveScenes");
            }
            // The two flags are read for both grades.
            swc.longPressAllOff = j.optBoolean("longPressAllOff", true);
            swc.toggleDisabled = j.optBoolean("toggleDisabled");

            return swc;
        }
        return null;
    }

    /**
     * Searches linearly by type. With add true, a missing button of that type is created and
     * appended, so the caller always gets a non-null result.
     */
    public ButtonAssignment findButton(int type, boolean add) {
        for (ButtonAssignment button : buttons) {
            if (button.getType() == type) {
                return button;
            }
        }
        if (add) {
            ButtonAssignment button = new ButtonAssignment(casa, this);
            button.setType(type);
            buttons.add(button);
            return button;
        }
        return null;
    }

    public JSONObject toJson(boolean isUp) {
        JSONObject j = new JSONObject();
        try {
            // With isUp, the buttons list is converted to control actions and written under
            // "switches", whatever the grade.
            if (isUp) {
                JSONArray ss = new JSONArray();
                for (ButtonAssignment b : buttons) {
                    ss.put(b.toControlAction().toJson());
                }
                j.put("switches", ss);
            } else if (owner.getOwner().getGrade() != FirmwareGrade.FirmwareGradeExtended) {
                JSONArray bs = new JSONArray();
                for (ButtonAssignment button : buttons) {
                    bs.put(button.toJson());
                }
                j.put("buttons", bs);
                j.put("exclusiveScenes", exclusiveScenes);
            } else {
                JSONArray ss = new JSONArray();
                for (UnitBinding bind : switches) {
                    ss.put(bind.toJson());
                }
                j.put("switches", ss);
            }
            j.put("longPressAllOff", longPressAllOff);
            j.put("toggleDisabled", toggleDisabled);
        } catch (JSONException e) {
            CasaLog.error("SwitchConfig: export: " + e, e);
        }
        return j;
    }

    public void removeEntries(int from) {
        boolean found = false;
        // Slots 0 to 3 are checked. Example: from 2 removes the entries for 2 and 3; from 4 or
        // more removes nothing.
        for (int i = from; i < 4; i++) {
            if (owner.getOwner().getGrade() == FirmwareGrade.FirmwareGradeExtended) {
                UnitBinding sw = findSwitch(i, false);
                if (sw != null) {
                    switches.remove(sw);
                    found = true;
                }
            } else {
                ButtonAssignment button = findButton(i, false);
                if (button != null) {
                    buttons.remove(button);
                    found = true;
                }
            }
        }
        // The configuration is saved only when at least one entry was removed.
        if (found) {
            owner.setSwitchConfig(this);
        }
    }

    public void setSwitch(UnitBinding bind) {
        // A null bind skips the lookup and is still appended and saved.
        UnitBinding prev = bind != null ? findSwitch(bind.getIndex(), false) : null;
        if (prev != null) {
            // By identity: ControlAction.equals ignores the index.
            switches.removeIf(binding -> binding == prev);
        }
        // The earlier binding with this index, the first one findSwitch returns, has been removed,
        // so the new one takes its place.
        switches.add(bind);
        save();
    }

    public boolean isExclusiveScenes() {
        return exclusiveScenes;
    }

    /**
     * Matches targets by identity and returns true if any entry pointed at the target. It does not
     * save; the caller must call save if needed.
     */
    public boolean clearAction(ActionTarget sceneOrGroup) {
        boolean change = false;
        if (owner.getOwner().getGrade() != FirmwareGrade.FirmwareGradeExtended) {
            for (ButtonAssignment button : buttons) {
                if (button.getTarget() == sceneOrGroup) {
                    button.setTarget(null, ButtonAction.ButtonActionNone);
                    change = true;
                }
            }
        } else {
            for (UnitBinding sb : switches) {
                if (sb.removeTarget(sceneOrGroup)) {
                    change = true;
                }
            }
        }
        return change;
    }

    /**
     * Same find-or-create pattern as findButton, keyed by binding index instead of button type.
     */
    public UnitBinding findSwitch(int midId, boolean add) {
        for (UnitBinding ub : switches) {
            if (ub.getIndex() == midId) {
                return ub;
            }
        }
        if (add) {
            UnitBinding newBinding = new UnitBinding(owner);
            newBinding.setIndex(midId);
            switches.add(newBinding);
            return newBinding;
        }
        return  null;
    }

    /**
     * Only the list matching the grade is resolved; buttons resolve against the owning unit.
     */
    public void refreshAll() {
        if (owner.getOwner().getGrade() == FirmwareGrade.FirmwareGradeExtended) {
            for (UnitBinding sb : switches) {
                sb.resolveReferences();
            }
        } else {
            for (ButtonAssignment button : buttons) {
                button.resolveTarget(owner);
            }
        }
    }

    public void setLongPressAllOff(boolean allOff) {
        // Both flag setters save only when the value actually changes.
        if (longPressAllOff != allOff) {
            longPressAllOff = allOff;
            save();
        }
    }

    public void setToggleDisabled(boolean b) {
        if (toggleDisabled != b) {
            toggleDisabled = b;
            save();
        }
    }

    public boolean isLongPressAllOff() {
        return longPressAllOff;
    }

    public void save() {
        owner.setSwitchConfig(this);
    }

    /**
     * Only the bindings are released; button assignments are left as they are.
     */
    public void release() {
        for (UnitBinding sb : switches) {
            sb.release();
        }
    }

    public boolean isToggleDisabled() {
        return toggleDisabled;
    }

    public Unit getOwner() {
        return owner;
    }

    @Override
    public String toString() {
        // Joins entry descriptions with ", " and skips empty ones. Buttons with no action are
        // skipped too; for example, descriptions "a", "" and "b" give "a, b".
        StringBuilder b = new StringBuilder();
        if (owner.getOwner().getGrade() == FirmwareGrade.FirmwareGradeExtended) {
            for (UnitBinding sb : switches) {
                String paragraph = sb.getDescription();
                if (UiUtils.notEmpty(paragraph)) {
                    if (b.length() > 0) {
                        b.append(", ");
                    }
                    b.append(paragraph);
                }
            }
        } else {
            for (ButtonAssignment button : buttons) {
                if (button.getAction() !=  ButtonAction.ButtonActionNone) {
                    String paragraph = button.toString();
                    if (UiUtils.notEmpty(paragraph)) {
                        if (b.length() > 0) {
                            b.append(", ");
                        }
                        b.append(paragraph);
                    }
                }
            }
        }
        return b.toString();
    }
}
