/*
 * Three states of a client update: not needed, required, and already notified.
 */
package veldenia.ambi.gateway.bluetooth;

public enum ClientUpdateState {
    ClientUpdateNotNeeded,
    ClientUpdateRequired,
    ClientUpdateNotified,
}
