/*
 * Handles the result of loading a fixture. It sets the fixture's status, signals fixtureWasLoaded
 * on the domain, and then reports success or failure to an optional listener.
 */
package veldenia.ambi.model;

import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.gateway.cloud.Result;
import veldenia.ambi.gateway.cloud.ResultCallback;
import veldenia.ambi.util.CasaLog;

class FixtureLoadCallback implements ResultCallback {

    final Domain domain;
    final Fixture fixture;
    final boolean found;
    final ResultListener callback;

    FixtureLoadCallback(Domain domain, Fixture fixture, boolean found, ResultListener callback) {
        this.domain = domain;
        this.fixture = fixture;
        this.found = found;
        this.callback = callback;
    }

    @Override
    public void onResult(Result result, Object object) {
        if (result == Result.ResultOk) {
            fixture.setStatus(FixtureStatus.FixtureStatusLoaded);
        } else {
            // A failed load still counts as loaded when the fixture was already found, and only
            // otherwise is it marked not found. The listener still receives false in both cases.
            fixture.setStatus(found ? FixtureStatus.FixtureStatusLoaded : FixtureStatus.FixtureStatusNotFound);
            CasaLog.info(this + "fixture " + fixture + " not found");
        }

        // The signal is sent for success and failure alike, before the listener is called.
        domain.dispatchSignal(EventType.fixtureWasLoaded, fixture);
        if (callback != null) {
            callback.onResult(result == Result.ResultOk);
        }
    }
}
