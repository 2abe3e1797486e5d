package veldenia.ambi.model;

import veldenia.ambi.gateway.cloud.Result;
import veldenia.ambi.gateway.cloud.ResultCallback;

/**
 * Refreshes the pages whatever the result, and ignores the returned data.
 */
class DomainRefreshCallback implements ResultCallback {

    final Domain domain;

    DomainRefreshCallback(Domain domain) {
        this.domain = domain;
    }

    @Override
    public void onResult(Result result, Object data) {
        domain.casa.getUi().refreshOnUiThread();
    }
}
