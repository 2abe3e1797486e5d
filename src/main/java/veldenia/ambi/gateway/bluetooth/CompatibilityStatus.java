/*
 * Enumerates three compatibility states, named no, needs update and OK.
 */
package veldenia.ambi.gateway.bluetooth;

public enum CompatibilityStatus {
    CompatibilityNo,
    CompatibilityNeedsUpdate,
    CompatibilityOK;
}
