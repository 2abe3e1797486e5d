/*
 * Configuration groups, each with a code stepping by 0x100 from 0x0000 to 0x0800, plus a lookup
 * from ordinal.
 */
package veldenia.ambi.gateway.bluetooth;

public enum ConfigTypeGroup
{
    ConfigTypeUnit(0x0000),
    ConfigTypeScene(0x0100),
    ConfigTypeTimer(0x0200),
    ConfigTypePassiveUnit(0x0300),
    ConfigTypeAnimation(0x0400),
    ConfigTypeGeneral(0x0500),
    ConfigTypeDaylight(0x0600),
    ConfigTypeConditional(0x0700),
    ConfigTypeCircadian(0x0800);
    /**
     * Cached once, because values() returns a new copy of the array on every call.
     */
    static final ConfigTypeGroup[] VALUES = values();
    private final int value;
    ConfigTypeGroup(int n)
    {
        this.value = n;
    }

    /**
     * Maps an ordinal back to a group; input outside 0..8, e.g. -1 or 9, yields ConfigTypeUnit.
     */
    public static ConfigTypeGroup fromIndex(int i)
    {
        i = (i >= 0 && i < VALUES.length) ? i : ConfigTypeUnit.ordinal();
        return VALUES[i];
    }

    public int getValue()
    {
        return this.value;
    }
}
