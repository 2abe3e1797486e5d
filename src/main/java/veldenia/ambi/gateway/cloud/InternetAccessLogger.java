package veldenia.ambi.gateway.cloud;

import veldenia.ambi.util.CasaLog;

/**
 * Run at start only to log whether the internet can be reached.
 */
class InternetAccessLogger implements ConnectionAction {
    final CloudConnector connector;

    InternetAccessLogger(CloudConnector connector) {
        this.connector = connector;
    }

    @Override
    public void execute(boolean connectionOk) {
        CasaLog.info(connector + " internet access " + connectionOk);
    }
}
