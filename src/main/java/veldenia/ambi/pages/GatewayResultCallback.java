/*
 * Sends a cloud gateway result back to the UI thread: onResult posts an AddUserRoleResult built
 * from this callback and the result, and ignores its second argument.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.cloud.Result;
import veldenia.ambi.gateway.cloud.ResultCallback;

class GatewayResultCallback implements ResultCallback {
    final EmailInviteClickListener page;
    final String email;

    GatewayResultCallback(EmailInviteClickListener page, String email) {
        this.page = page;
        this.email = email;
    }

    @Override
    public void onResult(final Result result, Object object) {
        page.page.getCasa().runOnUiThread(new AddUserRoleResult(this, result));
    }

}
