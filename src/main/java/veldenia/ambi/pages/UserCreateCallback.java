/*
 * Finishes a user-creation request. Whatever the result, the page is reset to the domain's current
 * user and removed from navigation. A failure then shows an alert: the "already exists" text for
 * an unauthorised result and a generic failure text otherwise.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.cloud.Result;
import veldenia.ambi.gateway.cloud.ResultCallback;
import veldenia.regent.R;

class UserCreateCallback implements ResultCallback
{

    final UserPage page;

    UserCreateCallback(UserPage userPage)
    {
        super();
        this.page = userPage;
    }

    @Override
    public void onResult(Result result, Object obj)
    {
        page.setUser(page.getCasa().getDomain().getUser(), false);
        page.removeFromNavigation();

        if (result != Result.ResultOk) {
            int stringId;
            if (result == Result.ResultUnauthorized) stringId = R.string.user_create_failed_exists;
            else {
                stringId = R.string.user_create_failed;
            }
            page.showAlert(stringId);
        }
    }
}
