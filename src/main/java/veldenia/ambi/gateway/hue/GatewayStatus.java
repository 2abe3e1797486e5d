/*
 * Lists the three pairing states of a Hue bridge, and fromIndex maps a stored ordinal back,
 * turning any out-of-range index into GatewayResolving.
 */
package veldenia.ambi.gateway.hue;

public enum GatewayStatus {
    GatewayResolving, GatewayPaired, GatewayUnpaired;
    static final GatewayStatus[] VALUES = GatewayStatus.values();
    public static GatewayStatus fromIndex(int index) {
        if (index < 0 || index >= VALUES.length) return GatewayResolving;
        return VALUES[index];
    }
}
