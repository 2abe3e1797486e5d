/*
 * Lists firmware protocol numbers and names each feature by the protocol version that first
 * supports it, so a feature check can compare getValue results. current is version 10, and
 * fallback is version 5.
 */
package veldenia.ambi.model;

public enum FirmwareProtocol {
    ProtocolVersion0(0),
    ProtocolVersion1(1),
    ProtocolVersion2(2),
    ProtocolVersion3(3),
    ProtocolVersion4(4),
    ProtocolVersion5(5),
    ProtocolVersion10(10),
    /**
     * Feature constants reuse the value of an earlier constant, which works because enum constants
     * are created in declaration order. Several constants share a value, for example five equal 5,
     * so compare them by getValue rather than by identity.
     */
    ProtocolVersionWithTimeSync(ProtocolVersion1.getValue()),
    ProtocolVersionWithNetworkMode(ProtocolVersion1.getValue()),
    ProtocolVersionWithAnimation(ProtocolVersion2.getValue()),
    ProtocolVersionWithControlOptions(ProtocolVersion3.getValue()),
    ProtocolVersionWithLastLevel(ProtocolVersion3.getValue()),
    ProtocolVersionWithDaylight(ProtocolVersion4.getValue()),
    ProtocolVersionWithConditional(ProtocolVersion5.getValue()),
    ProtocolVersionWithBlinking(ProtocolVersion5.getValue()),
    ProtocolVersionWithCircadian(ProtocolVersion5.getValue()),
    ProtocolVersionWithTimerMultiplier(ProtocolVersion5.getValue()),
    ProtocolVersionWithAnimMultiplier(ProtocolVersion5.getValue()),
    ProtocolVersionWithExtendedFirmware(ProtocolVersion10.getValue());

    /**
     * A static field, not a constant, so it is not returned by values().
     */
    public static final FirmwareProtocol current = ProtocolVersion10;
    public static final FirmwareProtocol fallback = ProtocolVersion5;

    private final int value;

    FirmwareProtocol(int i) {
        this.value = i;
    }

    /**
     * With current set to ProtocolVersion10, this returns 10.
     */
    public static int getCurrentValue() {
        return FirmwareProtocol.getCurrent().getValue();
    }

    public static FirmwareProtocol getCurrent() {
        return current;
    }

    public int getValue() {
        return this.value;
    }
}
