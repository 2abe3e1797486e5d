package veldenia.ambi.model;

public enum NetworkMode {
    NetworkMode2M,
    NetworkMode1M,
    NetworkMode250K;

    static final NetworkMode[] VALUES = values();

    public static NetworkMode fromOrdinal(int i) {
        // Unknown ordinals fall back to the first mode, NetworkMode2M.
        return i >= 0 && i < VALUES.length ? VALUES[i] : NetworkMode2M;
    }

    public boolean isFast() {
        return this == NetworkMode2M || this == NetworkMode1M;
    }

    /**
     * Sensor setup and battery-free switches need one of the fast modes.
     */
    public boolean isEnabled() {
        return isFast();
    }
}
