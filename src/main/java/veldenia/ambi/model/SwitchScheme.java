/*
 * Layout of switch buttons; an ordinal outside the known range maps to SwitchSchemeUnknown instead
 * of failing.
 */
package veldenia.ambi.model;

public enum  SwitchScheme {
    SwitchSchemeXpress,
    SwitchSchemePushButton,
    SwitchSchemePlusMinus,
    SwitchSchemeXpressWithOff,
    SwitchSchemeUnknown;

    static final SwitchScheme[] VALUES = values();

    public static SwitchScheme fromOrdinal(int i) {
        return (i >= 0 && i < VALUES.length) ? VALUES[i] : SwitchSchemeUnknown;
    }
}
