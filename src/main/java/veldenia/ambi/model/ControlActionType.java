/*
 * Describes each action a control can be set to: every constant stores title, info and icon
 * resource IDs per variant, plus the ordered parameters the action takes. Callers pick a variant
 * with a buttonsCount from 0 to 4. Titles and icons keep three slots and fold counts 3 and 4 onto
 * slot 1, while info keeps four slots and folds only 4. A slot holds 0 where a constant supplies
 * no resource for that variant. Declaration order matters, because fromIndex turns a stored
 * ordinal back into a constant and isPresenceType tests an ordinal range.
 */
package veldenia.ambi.model;

import veldenia.regent.R;

public enum ControlActionType {

    /**
     * Arguments are, in order: titles for counts 0 to 2, infos for counts 0 to 3, icons for counts
     * 0 to 2, then parameters. Here only count 1 has a title and icon, so getTitleRes(3) also
     * yields it while getTitleRes(0) yields 0.
     */
    ControlActionTypeControlUnit(
            new int[]{0, R.string.pushButton_config0_title, 0},
            new int[]{0, R.string.pushButton_config0_info, 0, R.string.rotarySwitch_config0_info},
            new int[]{0, R.drawable.icon_lamp, 0},
            new ActionParameter[]{ActionParameter.ActionParameterUnit}),

    ControlActionTypeCycleModes(
            new int[]{R.string.switch_config1_title, R.string.pushButton_config1_title, 0},
            new int[]{R.string.switch_config1_info, R.string.pushButton_config1_info, 0, R.string.rotarySwitch_config1_info},
            new int[]{R.drawable.icon_loop, R.drawable.icon_loop, 0},
            new ActionParameter[]{ActionParameter.ActionParameterIncludeOffUnits}),

    ControlActionTypeControlScene(
            new int[]{0, R.string.pushButton_config2_title, 0},
            new int[]{0, R.string.pushButton_config2_info, 0, R.string.rotarySwitch_config2_info},
            new int[]{0, R.drawable.icon_scene, 0},
            new ActionParameter[]{ActionParameter.ActionParameterScene}),

    ControlActionTypeCycleScenes(
            new int[]{R.string.switch_config3_title, R.string.pushButton_config3_title, 0},
            new int[]{R.string.switch_config3_info, R.string.pushButton_config3_info, 0, R.string.rotarySwitch_config3_info},
            new int[]{R.drawable.icon_scene, R.drawable.icon_scene, 0},
            new ActionParameter[]{ActionParameter.ActionParameterSceneList, ActionParameter.ActionParameterIncludeOffUnits}),

    ControlActionTypeActiveStandby(
            new int[]{R.string.switch_config4_title, R.string.pushButton_config4_title, 0},
            new int[]{R.string.switch_config4_info, R.string.pushButton_config4_info, 0, R.string.rotarySwitch_config4_info},
            new int[]{R.drawable.icon_scene, R.drawable.icon_scene, 0},
            new ActionParameter[]{ActionParameter.ActionParameterActiveScene, ActionParameter.ActionParameterStandbyScene}),

    /**
     * Ordinal 5 is also what fromIndex returns for any out-of-range index, so an unknown stored
     * value reads back as this constant; it fills every title and icon slot and takes no
     * parameters.
     */
    ControlActionTypeNone(
            new int[]{R.string.switch_config5_title, R.string.pushButton_config5_title, R.string.presenceSensor_config5_title},
            new int[]{R.string.switch_config5_info, R.string.pushButton_config5_info, R.string.presenceSensor_config5_info, R.string.rotarySwitch_config5_info},
            new int[]{R.drawable.icon_control, R.drawable.icon_delete_round, R.drawable.icon_delete_round},
            new ActionParameter[]{}),

    ControlActionTypeControlUnitTemperature(
            new int[]{0, R.string.pushButton_config6_title, 0},
            new int[]{0, R.string.pushButton_config6_info, 0, R.string.rotarySwitch_config6_info},
            new int[]{0, R.drawable.icon_temperature, 0},
            new ActionParameter[]{ActionParameter.ActionParameterUnit}),

    ControlActionTypeControlGroup(
            new int[]{0, R.string.pushButton_config7_title, 0},
            new int[]{0, R.string.pushButton_config7_info, 0, R.string.rotarySwitch_config7_info},
            new int[]{0, R.drawable.icon_group, 0},
            new ActionParameter[]{ActionParameter.ActionParameterGroup}),

    ControlActionTypeControlNetwork(
            new int[]{0, R.string.pushButton_config8_title, 0},
            new int[]{0, R.string.pushButton_config8_info, 0, R.string.rotarySwitch_config8_info},
            new int[]{0, R.drawable.icon_network, 0},
            new ActionParameter[]{}),

    /**
     * Only slot 0 is filled, so getTitleRes, getIconRes and getInfoRes all return 0 for counts 1
     * to 4.
     */
    ControlActionTypeDimAndSave(
            new int[]{R.string.switch_config0_title, 0, 0},
            new int[]{R.string.switch_config0_info, 0, 0, 0},
            new int[]{R.drawable.icon_dim_save, 0, 0},
            new ActionParameter[]{}),

    ControlActionTypeControlScenes(
            new int[]{R.string.switch_config2_title, 0, 0},
            new int[]{R.string.switch_config2_info, 0, 0, 0},
            new int[]{R.drawable.icon_scene, 0, 0},
            new ActionParameter[]{ActionParameter.ActionParameterSceneSet}),

    /**
     * This is the first constant of the contiguous ordinal range 11 to 13 that isPresenceType
     * accepts; inserting a constant before ControlActionTypeAbsence, or reordering these three,
     * changes which types count as presence types.
     */
    ControlActionTypePresence(
            new int[]{R.string.presenceSensor_config11_title, R.string.presenceSensor_config11_title, R.string.presenceSensor_config11_title},
            new int[]{R.string.presenceSensor_config11_info, R.string.presenceSensor_config11_info, R.string.presenceSensor_config11_info, 0},
            new int[]{R.drawable.icon_presence, R.drawable.icon_presence, R.drawable.icon_presence},
            new ActionParameter[]{ActionParameter.ActionParameterPresenceScenes, ActionParameter.ActionParameterLingerTime, ActionParameter.ActionParameterFadeTime, ActionParameter.ActionParameterRemoveManual}),

    ControlActionTypePresenceAndAbsence(
            new int[]{R.string.presenceSensor_config12_title, R.string.presenceSensor_config12_title, R.string.presenceSensor_config12_title},
            new int[]{R.string.presenceSensor_config12_info, R.string.presenceSensor_config12_info, R.string.presenceSensor_config12_info, 0},
            new int[]{R.drawable.icon_presence, R.drawable.icon_presence, R.drawable.icon_presence},
            new ActionParameter[]{ActionParameter.ActionParameterPresenceScenes, ActionParameter.ActionParameterPresenceAbsenceScenes, ActionParameter.ActionParameterLingerTime, ActionParameter.ActionParameterFadeTime, ActionParameter.ActionParameterRemoveManual}),

    /**
     * This is the last constant of the presence range; unlike the two before it, it lists no
     * ActionParameterRemoveManual.
     */
    ControlActionTypeAbsence(
            new int[]{R.string.presenceSensor_config13_title, R.string.presenceSensor_config13_title, R.string.presenceSensor_config13_title},
            new int[]{R.string.presenceSensor_config13_info, R.string.presenceSensor_config13_info, R.string.presenceSensor_config13_info, 0},
            new int[]{R.drawable.icon_absence, R.drawable.icon_absence, R.drawable.icon_absence},
            new ActionParameter[]{ActionParameter.ActionParameterAbsenceScenes, ActionParameter.ActionParameterLingerTime, ActionParameter.ActionParameterFadeTime}),

    ControlActionTypeControlUnitElement(
            new int[]{0, R.string.pushButton_config14_title, 0},
            new int[]{0, R.string.pushButton_config14_info, 0, R.string.rotarySwitch_config14_info},
            new int[]{0,  R.drawable.icon_lamp, 0},
            new ActionParameter[]{ActionParameter.ActionParameterUnitAttribute}),

    ControlActionTypeControlGroupColorTemperature(
            new int[]{0, R.string.pushButton_config15_title, 0},
            new int[]{0, R.string.pushButton_config15_info, 0, R.string.rotarySwitch_config15_info},
            new int[]{0, R.drawable.icon_temperature, 0},
            new ActionParameter[]{ActionParameter.ActionParameterGroup}),

    ControlActionTypeControlNetworkColorTemperature(
            new int[]{0, R.string.pushButton_config16_title, 0},
            new int[]{0, R.string.pushButton_config16_info, 0, R.string.rotarySwitch_config16_info},
            new int[]{0, R.drawable.icon_temperature, 0},
            new ActionParameter[]{}),

    /**
     * The same resource fills every slot, so each count from 0 to 4 resolves to it.
     */
    ControlActionTypeResumeAutomationNetwork(
            new int[]{R.string.pushButton_config17_title, R.string.pushButton_config17_title, R.string.pushButton_config17_title},
            new int[]{R.string.pushButton_config17_info, R.string.pushButton_config17_info, R.string.pushButton_config17_info, R.string.pushButton_config17_info},
            new int[]{R.drawable.icon_automation, R.drawable.icon_automation, R.drawable.icon_automation},
            new ActionParameter[]{}),

    ControlActionTypeResumeAutomationGroup(
            new int[]{R.string.pushButton_config18_title, R.string.pushButton_config18_title, R.string.pushButton_config18_title},
            new int[]{R.string.pushButton_config18_info, R.string.pushButton_config18_info, R.string.pushButton_config18_info, R.string.pushButton_config18_info},
            new int[]{R.drawable.icon_automation, R.drawable.icon_automation, R.drawable.icon_automation},
            new ActionParameter[]{ActionParameter.ActionParameterGroup}),

    /**
     * This is the last declared constant, ordinal 19, so VALUES holds 20 entries and fromIndex
     * accepts 0 to 19.
     */
    ControlActionTypeEmergency(
            new int[]{R.string.switch_config19_title, 0, 0},
            new int[]{R.string.switch_config19_info, 0, 0, 0},
            new int[]{R.drawable.icon_alert, 0, 0},
            new ActionParameter[]{ActionParameter.ActionParameterScene});


    /**
     * values() builds a new array on each call, so it is cached once for fromIndex; the cached
     * array is package-visible and writable.
     */
    static final ControlActionType VALUES[] = ControlActionType.values();

    /**
     * Turns a stored ordinal back into a constant: for example, 11 gives
     * ControlActionTypePresence, while -1 or 20 gives ControlActionTypeNone.
     */
    public static ControlActionType fromIndex(int i) {
        if (i >= 0 && i < VALUES.length) {
            return VALUES[i];
        }
        return ControlActionType.ControlActionTypeNone;
    }

    /**
     * Depends on declaration order and is true only for ordinals 11, 12 and 13: Presence,
     * PresenceAndAbsence and Absence.
     */
    public boolean isPresenceType() {
        return this.ordinal() >= ControlActionTypePresence.ordinal() && this.ordinal() <= ControlActionTypeAbsence.ordinal();
    }

    // Types 3 and 4 share the resources of type 1.
    public int getIconRes(int buttonsCount) {
        // Valid counts are 0 to 4; a negative count or one above 4 indexes outside the three-slot
        // array and throws ArrayIndexOutOfBoundsException.
        return iconResIds[(buttonsCount == 3 || buttonsCount == 4) ? 1 : buttonsCount];
    }

    // Type 4 shares the info of type 1; type 3 has its own.
    public int getInfoRes(int buttonsCount) {
        // Count 3 reads slot 3: for example, ControlActionTypeControlUnit returns its fourth info
        // entry for 3 but slot 1 for 4. Counts outside 0 to 4 throw
        // ArrayIndexOutOfBoundsException.
        return infoResIds[buttonsCount == 4 ? 1 : buttonsCount];
    }

    /**
     * Returns the constant's own array rather than a copy, so a caller that writes into it changes
     * the parameters every later caller sees.
     */
    public ActionParameter[] getParameters() {
        return parameters;
    }

    public int getTitleRes(int buttonsCount) {
        // Folds counts the same way as getIconRes; for ControlActionTypeCycleModes, counts 0, 1, 3
        // and 4 give a title and count 2 gives 0.
        return titleResIds[(buttonsCount == 3 || buttonsCount == 4) ? 1 : buttonsCount];
    }

    /**
     * Every constant passes three title entries, four info entries and three icon entries, and the
     * getters index these arrays without checking their lengths.
     */
    private final int[] titleResIds;
    private final int[] infoResIds;
    private final int[] iconResIds;

    /**
     * May be empty, as for ControlActionTypeNone, but no constant passes null.
     */
    private final ActionParameter[] parameters;

    /**
     * Keeps the passed arrays as they are, without copying them.
     */
    ControlActionType(int[] titleResIds, int[] infoResIds, int[] iconResIds, ActionParameter[] parameters) {
        this.titleResIds = titleResIds;
        this.infoResIds = infoResIds;
        this.iconResIds = iconResIds;
        this.parameters = parameters;
    }
}
