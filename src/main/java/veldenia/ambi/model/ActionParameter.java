/*
 * Each value describes one action parameter: an icon, an optional info string, a label string, and
 * an ActionParameterType that sets what kind of value the parameter takes. Several values share a
 * type. For example, ActionParameterScene, ActionParameterActiveScene and
 * ActionParameterStandbyScene all take a single scene, and the three presence/absence entries all
 * take one or two scenes. The getters only hand back the fixed constructor arguments, so nothing
 * here changes at runtime.
 */
package veldenia.ambi.model;

import veldenia.regent.R;

public enum ActionParameter {

    /**
     * Arguments are in constructor order: icon drawable, info string, label string, value type. An
     * info resource of 0 means the entry has no info text; Android never assigns 0 as a resource
     * id.
     */
    ActionParameterUnit(
            R.drawable.icon_lamp,
            0,
            R.string.control_param_target_unit_text,
            ActionParameterType.ActionParameterTypeUnit),
    ActionParameterGroup(
            R.drawable.icon_group,
            0,
            R.string.control_param_target_group_text,
            ActionParameterType.ActionParameterTypeGroup),
    ActionParameterScene(
            R.drawable.icon_scene,
            0,
            R.string.control_param_scene_text,
            ActionParameterType.ActionParameterTypeScene),
    /**
     * Shares its label string with ActionParameterSceneSet, but has an info string and a different
     * value type, so the two stay distinguishable.
     */
    ActionParameterSceneList(
            R.drawable.icon_scene,
            R.string.control_param_scenes_list_info,
            R.string.control_param_scenes_text,
            ActionParameterType.ActionParameterTypeSceneList),
    ActionParameterSceneSet(
            R.drawable.icon_scene,
            0,
            R.string.control_param_scenes_text,
            ActionParameterType.ActionParameterTypeSceneSet),
    ActionParameterIncludeOffUnits(
            R.drawable.icon_delete_round,
            R.string.control_param_includeoff_info,
            R.string.control_param_includeoff_text,
            ActionParameterType.ActionParameterTypeYesNo),
    ActionParameterActiveScene(
            R.drawable.icon_scene,
            0,
            R.string.control_param_active_scene_text,
            ActionParameterType.ActionParameterTypeScene),
    ActionParameterStandbyScene(
            R.drawable.icon_scene,
            0,
            R.string.control_param_standby_scene_text,
            ActionParameterType.ActionParameterTypeScene),
    ActionParameterPresenceScenes(
            R.drawable.icon_scene,
            R.string.control_param_presence_scene_info,
            R.string.control_param_presence_scene_text,
            ActionParameterType.ActionParameterTypeOneOrTwoScenes),
    ActionParameterPresenceAbsenceScenes(
            R.drawable.icon_scene,
            R.string.control_param_presence_absence_scene_info,
            R.string.control_param_presence_absence_scene_text,
            ActionParameterType.ActionParameterTypeOneOrTwoScenes),
    ActionParameterAbsenceScenes(
            R.drawable.icon_scene,
            R.string.control_param_absence_scene_info,
            R.string.control_param_absence_scene_text,
            ActionParameterType.ActionParameterTypeOneOrTwoScenes),
    /**
     * The two timer entries differ only in their resource ids and share the duration type.
     */
    ActionParameterLingerTime(
            R.drawable.icon_timer,
            R.string.control_param_timeout_info,
            R.string.control_param_timeout_text,
            ActionParameterType.ActionParameterTypeDuration),
    ActionParameterFadeTime(
            R.drawable.icon_timer,
            R.string.control_param_fadetime_info,
            R.string.control_param_fadetime_text,
            ActionParameterType.ActionParameterTypeDuration),
    ActionParameterUnitAttribute(
            R.drawable.icon_lamp,
            0,
            R.string.control_param_target_unit_attribute_text,
            ActionParameterType.ActionParameterTypeUnitAttribute),
    ActionParameterRemoveManual(
            R.drawable.icon_automation,
            R.string.control_param_removeManual_info,
            R.string.control_param_removeManual_text,
            ActionParameterType.ActionParameterTypeYesNo);

    /**
     * Drawable resource id for the parameter's icon.
     */
    private final int iconRes;
    /**
     * Info string resource id, or 0 when the entry has no info text.
     */
    private final int infoRes;
    /**
     * String resource id for the parameter's label.
     */
    private final int textRes;
    /**
     * Value kind the parameter takes, shared by all entries of the same kind.
     */
    private final ActionParameterType type;

    ActionParameter(int iconRes, int infoRes, int textRes, ActionParameterType type) {
        this.iconRes = iconRes;
        this.infoRes = infoRes;
        this.textRes = textRes;
        this.type = type;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getInfoRes() {
        return infoRes;
    }

    public int getTextRes() {
        return textRes;
    }

    public ActionParameterType getType() {
        return type;
    }
}
