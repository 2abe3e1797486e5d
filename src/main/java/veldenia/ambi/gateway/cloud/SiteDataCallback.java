package veldenia.ambi.gateway.cloud;

import veldenia.ambi.model.Fixture;

/**
 * Keeps the downloaded icon bytes as the fixture's image.
 */
class SiteDataCallback implements ResultCallback {
    final CloudConnector connector;
    final Fixture fixture;
    final ResultCallback callback;

    SiteDataCallback(CloudConnector connector, Fixture fixture, ResultCallback callback) {
        this.connector = connector;
        this.fixture = fixture;
        this.callback = callback;
    }

    @Override
    public void onResult(Result result, Object parameter) {
        if (result == Result.ResultOk && parameter instanceof byte[]) {
            fixture.setImageBytes((byte[]) parameter, true);
        }
        if (callback != null) callback.onResult(result, fixture);
    }
}
