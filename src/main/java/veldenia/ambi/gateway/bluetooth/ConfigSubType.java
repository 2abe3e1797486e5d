/*
 * Subtypes of general configuration, each with a fixed numeric code from 1 to 4 that getValue
 * returns.
 */
package veldenia.ambi.gateway.bluetooth;

public enum ConfigSubType {

    ConfigTypeGeneralBeacon(0x0001),
    ConfigTypeGeneralControlOptions(0x0002),
    ConfigTypeGeneralKeyStore(0x0003),
    ConfigTypeGeneralSecurityOptions(0x0004);

    private final int value;

    ConfigSubType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
