/*
 * Outcome codes that the tasks and listeners here pass to ResultCallback.onResult.
 */
package veldenia.ambi.gateway.cloud;

public enum Result {
	ResultFailed,
	ResultUnauthorized,
	ResultForbidden,
	ResultNotFound,
	ResultNoConnection,
	ResultOk
}
