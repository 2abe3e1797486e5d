/*
 * Lists the three scene kinds and maps a stored index back to one of them.
 */
package veldenia.ambi.model;

public enum SceneType {
    SceneTypeRegular,
    SceneTypeAnimation,
    SceneTypeConditional;

    static final SceneType[] cachedValues = values();

    /**
     * Out-of-range indexes fall back to SceneTypeRegular, so fromIndex(5) and fromIndex(-1) both
     * return it. cachedValues spares the array copy that values() makes on each call.
     */
    public static SceneType fromIndex(final int i) {
        return (i < 0 || i >= cachedValues.length) ? SceneTypeRegular : cachedValues[i];
    }
}
