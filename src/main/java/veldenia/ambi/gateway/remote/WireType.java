/*
 * The declaration order matters, because Wire.sendOpen transmits the ordinal.
 */
package veldenia.ambi.gateway.remote;

public enum WireType {
    WireTypeBackend,
    WireTypeFrontend
}
