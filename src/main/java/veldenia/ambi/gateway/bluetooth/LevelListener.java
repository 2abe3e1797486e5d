/*
 * Callback that receives a float level together with its UpdateState.
 */
package veldenia.ambi.gateway.bluetooth;

public interface LevelListener
{
	void onLevelChanged(UpdateState state,float level);
}
