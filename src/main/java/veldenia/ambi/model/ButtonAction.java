/*
 * Lists what a switch button can do, and each value's ordinal is its stored action code. fromIndex
 * maps any out-of-range code, negative or too large, to ButtonActionNone instead of failing.
 */
package veldenia.ambi.model;

public enum ButtonAction {
    ButtonActionNone,
    ButtonActionControlScene,
    ButtonActionControlUnit,
    ButtonActionControlGroup,
    ButtonActionControlAllUnits,
    ButtonActionControlUnitElementFirmware,
    ButtonActionControlResumeAutomation,
    ButtonActionControlResumeAutomationGroup,
    ;
    /**
     * Cached once because values() returns a new array on every call.
     */
    static final ButtonAction[] VALUES = values();

    public static ButtonAction fromIndex(int index) {
        final ButtonAction[] values = ButtonAction.VALUES;
        if(index >= 0 && index < values.length) {
            return values[index];
        }
        return ButtonActionNone;
    }
}
