package veldenia.ambi.pages;

import veldenia.ambi.gateway.cloud.Result;
import veldenia.ambi.gateway.cloud.ResultCallback;
import veldenia.ambi.model.AccessControl;
import veldenia.ambi.model.UserAccount;
import veldenia.ambi.util.CasaLog;

import java.util.List;

/**
 * Receives the access controls of the page's site or network and shows them on the UI thread. A
 * non-empty email, as after an invite, opens the role page of the listed user with that email.
 */
class AccessControlsCallback implements ResultCallback, Runnable {
    final SitePrivilegesPage page;
    final String email;
    private List<AccessControl> controls;

    AccessControlsCallback(SitePrivilegesPage page, String email) {
        this.page = page;
        this.email = email;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onResult(Result result, Object parameter) {
        if (result != Result.ResultOk || parameter == null) {
            CasaLog.info(page + " access controls not loaded " + result);
            return;
        }
        this.controls = (List<AccessControl>) parameter;
        page.getCasa().runOnUiThread(this);
    }

    @Override
    public void run() {
        page.scheduleEvents = controls;
        page.onSetup();
        if (email == null || email.length() == 0)
            return;
        for (AccessControl control : controls) {
            if (control.getCertificate() instanceof UserAccount && email.equalsIgnoreCase(((UserAccount) control.getCertificate()).getEmail())) {
                SitePrivilegesPage.access$300(page, control);
                return;
            }
        }
    }
}
