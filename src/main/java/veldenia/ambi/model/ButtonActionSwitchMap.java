/*
 * Builds, once when the class is initialized, a table from ButtonAction constants to fixed case
 * numbers. The table is filled by constant name, so a switch keyed on its values does not depend
 * on the enum's declared order.
 */
package veldenia.ambi.model;

/* Ordinal lookup table for switches over ButtonAction. */
class ButtonActionSwitchMap {
    /**
     * Maps each ButtonAction ordinal to a fixed case number from 1 to 8. Unset slots stay 0
     * and match no case.
     */
    static final int[] $SwitchMap$veldenia$ambi$model$ButtonActionType = new int[ButtonAction.values().length];

    static {
        // Each entry sits in its own try, so a NoSuchFieldError for one constant is swallowed and
        // the later entries are still filled.
        try {
            // ButtonActionNone takes case 1, and the entries below take 2 through 8 in the order
            // written.
            $SwitchMap$veldenia$ambi$model$ButtonActionType[ButtonAction.ButtonActionNone.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$ButtonActionType[ButtonAction.ButtonActionControlScene.ordinal()] = 2;
        } catch (NoSuchFieldError e2) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$ButtonActionType[ButtonAction.ButtonActionControlUnit.ordinal()] = 3;
        } catch (NoSuchFieldError e3) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$ButtonActionType[ButtonAction.ButtonActionControlGroup.ordinal()] = 4;
        } catch (NoSuchFieldError e4) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$ButtonActionType[ButtonAction.ButtonActionControlResumeAutomationGroup.ordinal()] = 5;
        } catch (NoSuchFieldError e5) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$ButtonActionType[ButtonAction.ButtonActionControlAllUnits.ordinal()] = 6;
        } catch (NoSuchFieldError e6) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$ButtonActionType[ButtonAction.ButtonActionControlUnitElementFirmware.ordinal()] = 7;
        } catch (NoSuchFieldError e7) {
        }
        try {
            // ButtonActionControlResumeAutomation gets 8 while
            // ButtonActionControlResumeAutomationGroup gets 5; a switch must use these numbers,
            // whatever order the constants are declared in.
            $SwitchMap$veldenia$ambi$model$ButtonActionType[ButtonAction.ButtonActionControlResumeAutomation.ordinal()] = 8;
        } catch (NoSuchFieldError e8) {
        }
    }
}
