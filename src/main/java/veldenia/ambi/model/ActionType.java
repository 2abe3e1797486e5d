/*
 * Lists the action kinds as bare constants with no data attached: off, mode cycling, dimming, and
 * scene switching or toggling, including local and timed variants.
 */
package veldenia.ambi.model;

public enum ActionType {

    ActionSetOff,
    ActionSetMode,
    ActionCycleBetweenModes,
    ActionCycleBetweenModesAndOff,
    ActionDimAndSave,
    ActionToggleScenes,
    ActionScenesOn,
    ActionScenesOff,
    ActionCycleBetweenScenes,
    ActionSwitchRestOff,
    ActionToggleSceneLocally,
    ActionSceneOnLocally,
    ActionSceneOffLocally,
    ActionSceneOnLocallyWithDuration,
    ActionSceneOffLocallyWithDuration,
    ActionScenesOnWithDuration,
    ActionScenesOffWithDuration,
    ActionSwitchScene;
}
