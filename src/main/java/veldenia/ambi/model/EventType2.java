/*
 * Event kinds by ordinal. fromIndex returns null for any index other than 0, so callers must
 * handle null.
 */
package veldenia.ambi.model;

public enum EventType2 {
    EventTypeControl;

    public static EventType2 fromIndex(int index) {
        final EventType2[] values = EventType2.VALUES;
        if(index >= 0 && index < values.length) {
            return values[index];
        }
        return null;
    }

    static final EventType2[] VALUES = values();
}
