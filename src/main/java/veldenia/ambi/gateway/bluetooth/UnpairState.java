/*
 * The four unpair states: none, starting, succeeded and failed.
 */
package veldenia.ambi.gateway.bluetooth;

public enum UnpairState
{
	UnpairStateNone,
	UnpairStateStarting,
	UnpairStateSucceeded,
	UnpairStateFailed
}
