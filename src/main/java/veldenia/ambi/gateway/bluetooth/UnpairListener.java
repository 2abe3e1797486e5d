/*
 * Callback that receives an UnpairState value.
 */
package veldenia.ambi.gateway.bluetooth;

public interface UnpairListener
{
	
    void onUnpairState(UnpairState result);
}
