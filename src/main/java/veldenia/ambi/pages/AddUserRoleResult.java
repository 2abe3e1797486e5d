package veldenia.ambi.pages;

import veldenia.ambi.gateway.cloud.CloudResult;
import veldenia.regent.R;

class AddUserRoleResult implements Runnable {
    final GatewayResultCallback page;
    final CloudResult result;

    AddUserRoleResult(GatewayResultCallback page, CloudResult result) {
        this.page = page;
        this.result = result;
    }

    @Override
    public void run() {
        // Any result other than ResultOk, including null, shows the add-user-role error instead.
        if (this.result == CloudResult.ResultOk)
            SitePrivilegesPage.access$400(page.request.page, page.role);
        else
            SitePrivilegesPage.access$200(page.request.page, R.string.add_user_role_error);
    }
}
