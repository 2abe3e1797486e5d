/*
 * Lists the ways manual control can time out, with fromIndex mapping a stored ordinal back to a
 * constant and any out-of-range index to ManualControlBehaviourDefault.
 */
package veldenia.ambi.model;

public enum ManualControlBehaviour {

    ManualControlBehaviourDefault,
    ManualControlBehaviourTimeoutAlways,
    ManualControlBehaviourTimeoutIfAutomation,
    ManualControlBehaviourTimeoutNever;

    static final ManualControlBehaviour VALUES[] = ManualControlBehaviour.values();

    public static ManualControlBehaviour fromIndex(int i) {
        if(i >= 0 && i < VALUES.length) {
            return VALUES[i];
        }
        return ManualControlBehaviourDefault;
    }
}
