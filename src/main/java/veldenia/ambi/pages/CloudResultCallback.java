package veldenia.ambi.pages;

import veldenia.ambi.gateway.cloud.Result;
import veldenia.ambi.gateway.cloud.ResultCallback;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

/**
 * Result of saving a site in the cloud, handled on the UI thread. On success the sites are
 * reloaded and the page closes; a failure is shown and the page stays for another try.
 */
class CloudResultCallback implements ResultCallback, Runnable {
    final SitePage page;
    private Result result;

    CloudResultCallback(SitePage page) {
        this.page = page;
    }

    @Override
    public void onResult(Result result, Object object) {
        this.result = result;
        page.getCasa().runOnUiThread(this);
    }

    @Override
    public void run() {
        if (result == Result.ResultOk) {
            page.getCasa().getCloudConnector().getUser(page.getCasa().getDomain().getUser(), null);
            UiUtils.closePage(page.getCasa(), page.getParentPopup(), page);
        } else {
            page.showAlert(R.string.site_save_failed);
        }
    }
}
