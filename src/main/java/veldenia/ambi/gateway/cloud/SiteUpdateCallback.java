package veldenia.ambi.gateway.cloud;

import org.json.JSONObject;

import veldenia.ambi.model.Fixture;
import veldenia.ambi.util.CasaLog;

/**
 * Loads the fixture from the reply, stores it and stamps its load time.
 */
class SiteUpdateCallback implements ResultCallback {
    final CloudConnector connector;
    final Fixture fixture;
    final ResultCallback callback;

    SiteUpdateCallback(CloudConnector connector, Fixture fixture, ResultCallback callback) {
        this.connector = connector;
        this.fixture = fixture;
        this.callback = callback;
    }

    @Override
    public void onResult(Result result, Object parameter) {
        if (result == Result.ResultOk && parameter instanceof JSONObject) {
            try {
                fixture.loadFromJson((JSONObject) parameter);
                fixture.setLoadTime(System.currentTimeMillis());
                fixture.saveToFile();
            } catch (Exception e) {
                CasaLog.error("loadFixture " + fixture + " " + e, e);
                result = Result.ResultFailed;
            }
        }
        if (callback != null) callback.onResult(result, fixture);
    }
}
