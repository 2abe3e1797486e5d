/*
 * Handles the cloud result of deleting the user account. On success the user is cleared from both
 * the page and the domain. In either case the outcome is shown as an alert and the page is removed
 * from navigation.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.cloud.Result;
import veldenia.ambi.gateway.cloud.ResultCallback;
import veldenia.ambi.model.UserAccount;
import veldenia.regent.R;

class UserDeleteCallback implements ResultCallback
{
    final PasswordResetClickListener page;

    UserDeleteCallback(PasswordResetClickListener pageAccountController)
    {
        this.page = pageAccountController;
    }

    @Override
    public void onResult(Result result, Object o)
    {
        int message;

        // Any result other than ResultOk shows the failure message.
        if (result == Result.ResultOk)
        {
            this.page.page.setUser(null, false);
            this.page.page.getCasa().getDomain().setUser((UserAccount) null);

            message = R.string.user_delete_success;
        }
        else
        {
            message = R.string.user_delete_failed;
        }
        this.page.page.showAlert(message);
        this.page.page.removeFromNavigation();
    }
}
