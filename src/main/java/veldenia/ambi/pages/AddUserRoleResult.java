/*
 * Runnable that handles the result of adding a user role: on success it reloads access controls
 * for the callback's email, otherwise it shows the add-role error message.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.cloud.Result;
import veldenia.regent.R;

class AddUserRoleResult implements Runnable {
    final GatewayResultCallback page;
    final Result result;

    AddUserRoleResult(GatewayResultCallback page, Result result) {
        this.page = page;
        this.result = result;
    }

    @Override
    public void run() {
        if (this.result == Result.ResultOk)
            page.page.page.loadAccessControls(page.email);
        else
            page.page.page.showErrorMessage(R.string.add_user_role_error);
    }
}
