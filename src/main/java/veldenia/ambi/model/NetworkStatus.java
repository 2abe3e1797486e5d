/*
 * Outcome of loading a network; fromOrdinal returns null, not a default, for ordinals outside 0 to
 * 3.
 */
package veldenia.ambi.model;

public enum NetworkStatus {
    NetworkStatusLoading,
    NetworkStatusLoaded,
    NetworkStatusLoginFailed,
    NetworkStatusNotFound;

    static final NetworkStatus[] VALUES = values();

    public static NetworkStatus fromOrdinal(int i) {
        return i >= 0 && i < VALUES.length ? VALUES[i] : null;
    }
}
