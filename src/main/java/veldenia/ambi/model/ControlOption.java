/*
 * Associates each control option with a fixed integer, read through getValue;
 * ActivateTimersAfterStartup and ManualControlBehaviourOffset both carry 2.
 */
package veldenia.ambi.model;

public enum ControlOption {
    ControlOptionsEnabled(1),
    ControlOptionsActivateTimersAfterStartup(2),
    ControlOptionsManualControlBehaviourOffset(2),
    ControlOptionsManualControlBehaviourMask(7),
    ControlOptionsUseLastLevels(32);

    public int getValue() {
        return value;
    }

    private final int value;

    ControlOption(int value) {
        this.value = value;
    }
}
