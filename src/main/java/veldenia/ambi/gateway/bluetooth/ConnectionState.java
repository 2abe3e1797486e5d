/*
 * Connection lifecycle states; fromIndex maps an ordinal back, and any index outside 0..2 gives
 * ConnectionClosed.
 */
package veldenia.ambi.gateway.bluetooth;

public enum ConnectionState {
    ConnectionClosed,
    ConnectionConnecting,
    ConnectionOpened;
    static final ConnectionState[] VALUES = values();

    public static ConnectionState fromIndex(int i)
    {
        i = (i >= 0 && i < VALUES.length) ? i : ConnectionClosed.ordinal();
        return VALUES[i];
    }
}
