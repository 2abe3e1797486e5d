package veldenia.ambi.gateway.bluetooth;

import org.json.JSONObject;

/**
 * Reports progress from 0 to 1; the result is null until the last call.
 */
public interface ProgressListener
{
	void onProgress(float progress, JSONObject result);
}
