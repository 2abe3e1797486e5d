/*
 * Lists network kinds by ordinal; fromIndex maps a stored index to its constant and any
 * out-of-range index to NetworkTypeUnknown.
 */
package veldenia.ambi.model;

public enum NetworkType {
    NetworkTypePrivate,
    NetworkTypeClosed,
    NetworkTypeProtected,
    NetworkTypeOpen,
    NetworkTypeRFU1,
    NetworkTypeDemo,
    NetworkTypeUnknown;

    static final NetworkType[] values = values();

    public static NetworkType fromIndex(int index) {
        return index >= 0 && index < values.length ? values[index] : NetworkTypeUnknown;
    }
}
