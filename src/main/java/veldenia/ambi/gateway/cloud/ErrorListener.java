/*
 * Receives a failed request's status code and reason text.
 */
package veldenia.ambi.gateway.cloud;

public interface ErrorListener {
	void onError(int statusCode, String reason);
}
