package veldenia.ambi.model;

/**
 * Reading of a presence control; the raw value is the ordinal.
 */
public enum PresenceStatus {
    PresenceStatusNone,
    PresenceStatusActivity,
    PresenceStatusLingering;

    static final PresenceStatus[] VALUES = values();

    /**
     * Unknown values read as PresenceStatusNone.
     */
    public static PresenceStatus fromValue(int value) {
        return value >= 0 && value < VALUES.length ? VALUES[value] : PresenceStatusNone;
    }
}
