/*
 * Handles a login result for the user page. An OK result carrying a UserAccount sets the user and
 * closes the page.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.cloud.Result;
import veldenia.ambi.gateway.cloud.ResultCallback;
import veldenia.ambi.model.UserAccount;
import veldenia.regent.R;

class LoginResultCallback implements ResultCallback {
    final UserPage page;

    LoginResultCallback(UserPage userPage) {
        this.page = userPage;
    }

    @Override
    public void onResult(Result result, Object data) {
        // An OK result whose data is null or not a UserAccount still shows the failure alert.
        if (result == Result.ResultOk && data instanceof UserAccount) {
            this.page.setUser((UserAccount)data, false);
            this.page.removeFromNavigation();
        } else {
            this.page.showAlert(R.string.user_login_failed);
        }

    }
}
