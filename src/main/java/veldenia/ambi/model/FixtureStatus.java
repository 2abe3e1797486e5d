/*
 * Loading states of a fixture: loading, loaded, or not found.
 */
package veldenia.ambi.model;

public enum FixtureStatus {
	FixtureStatusLoading,
	FixtureStatusLoaded,
	FixtureStatusNotFound
}
