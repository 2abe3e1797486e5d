/*
 * Names the attribute kinds as an enum; only names and ordinals are defined, with no codes.
 */
package veldenia.ambi.gateway.bluetooth;

public enum AttributeType {
    unused, AttributePair, AttributeUnpair, AttributeUnpairFlick, AttributeUnpairAdmin,
    AttributeFixture, AttributeConfig, AttributeTime, AttributeCrashReport,
    AttributeDiagnostics, AttributeBlink, ConfigActionDeviceChallenge;
}
