/*
 * Builds a lookup table from ControlActionType ordinals to case numbers 1 through 20, given in the
 * order listed, for switch statements over that enum elsewhere in the package. Because the cases
 * branch on these fixed numbers and not on raw ordinals, they stay right if the enum's constants
 * are reordered. The table is filled once, when the class is first used, by a static block whose
 * entries are independent. A constant that cannot be resolved throws NoSuchFieldError, which is
 * caught and leaves that slot at 0.
 */
package veldenia.ambi.pages;

import veldenia.ambi.model.ControlActionType;

class ControlActionMap {
    /**
     * Has one slot per constant, sized from values() when the class loads. Any constant not named
     * below keeps 0, which matches no case.
     */
    static final int[] $SwitchMap$veldenia$ambi$model$ControlActionType = new int[ControlActionType.values().length];

    static {
        // Example: if ControlActionTypeControlUnit has ordinal 4, slot 4 holds 1, so a switch
        // reading index 4 takes case 1.
        try {
            $SwitchMap$veldenia$ambi$model$ControlActionType[ControlActionType.ControlActionTypeControlUnit.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$ControlActionType[ControlActionType.ControlActionTypeCycleModes.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$ControlActionType[ControlActionType.ControlActionTypeEmergency.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$ControlActionType[ControlActionType.ControlActionTypeControlScene.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$ControlActionType[ControlActionType.ControlActionTypeCycleScenes.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$ControlActionType[ControlActionType.ControlActionTypeActiveStandby.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            // ControlActionTypeNone is a regular entry as well and gets case 7 like any other
            // constant.
            $SwitchMap$veldenia$ambi$model$ControlActionType[ControlActionType.ControlActionTypeNone.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$ControlActionType[ControlActionType.ControlActionTypeControlUnitTemperature.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$ControlActionType[ControlActionType.ControlActionTypeControlGroup.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$ControlActionType[ControlActionType.ControlActionTypeControlNetwork.ordinal()] = 10;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$ControlActionType[ControlActionType.ControlActionTypeDimAndSave.ordinal()] = 11;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$ControlActionType[ControlActionType.ControlActionTypeControlScenes.ordinal()] = 12;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$ControlActionType[ControlActionType.ControlActionTypePresence.ordinal()] = 13;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$ControlActionType[ControlActionType.ControlActionTypePresenceAndAbsence.ordinal()] = 14;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$ControlActionType[ControlActionType.ControlActionTypeAbsence.ordinal()] = 15;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$ControlActionType[ControlActionType.ControlActionTypeControlUnitElement.ordinal()] = 16;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$ControlActionType[ControlActionType.ControlActionTypeControlGroupColorTemperature.ordinal()] = 17;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$ControlActionType[ControlActionType.ControlActionTypeControlNetworkColorTemperature.ordinal()] = 18;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$ControlActionType[ControlActionType.ControlActionTypeResumeAutomationNetwork.ordinal()] = 19;
        } catch (NoSuchFieldError e) {
        }
        try {
            // A constant added to the enum without its own line here keeps slot 0, so a switch
            // over this table falls to its default branch for it.
            $SwitchMap$veldenia$ambi$model$ControlActionType[ControlActionType.ControlActionTypeResumeAutomationGroup.ordinal()] = 20;
        } catch (NoSuchFieldError e) {
        }
    }
}
