package veldenia.ambi.gateway.hue;

import veldenia.ambi.gateway.cloud.ErrorListener;
import veldenia.ambi.util.CasaLog;

import java.util.Locale;

/**
 * Error handler for a GET state refresh request.
 */
class StateFetchFailureHandler implements ErrorListener {
    final HueGateway gateway;

    StateFetchFailureHandler(HueGateway gateway) {
        this.gateway = gateway;
    }

    @Override
    public void onError(int statusCode, String body) {
        if (gateway.network != null && CasaLog.enabled) {
            // the Hue username is the bridge access key, so only its presence is logged
            CasaLog.info(this + " network=" + gateway.network.name() + " hueuser=" + (gateway.network.getHueUsername() != null ? "<set>" : "<none>") + " fetchState onFailure status=" + statusCode + " error=" + body);
        }
        // A transport-level failure records status and body as lastError and counts toward the
        // failure limit. fetchInFlight is cleared so polling can resume.
        gateway.lastError = String.format(Locale.US, "statusCode=%d, error=%s", statusCode, body);
        gateway.recordFailure();
        gateway.fetchInFlight = false;
    }
}
