/*
 * CPU families; fromIndex turns an ordinal back into a value, with out-of-range indexes giving
 * CPU_unknown.
 */
package veldenia.ambi.gateway.bluetooth;

public enum CpuType {
    CPU_nRF51,
    CPU_nRF52,
    CPU_unknown;

    static final CpuType[] VALUES = values();
    public static CpuType fromIndex(int i)
    {
        i = (i >= 0 && i < VALUES.length) ? i : CPU_unknown.ordinal();
        return VALUES[i];
    }
}
