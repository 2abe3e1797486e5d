/*
 * A result callback that ignores every result. It holds a domain reference it never reads.
 */
package veldenia.ambi.model;

import veldenia.ambi.gateway.cloud.Result;
import veldenia.ambi.gateway.cloud.ResultCallback;

class NoOpCallback implements ResultCallback {

    final Domain domain;

    NoOpCallback(Domain domain) {
        this.domain = domain;
    }

    @Override
    public void onResult(Result result, Object data) {
    }
}
