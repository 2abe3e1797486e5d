/*
 * Runs when a cloud user change finishes: reloads the page's user from the domain, removes the
 * page from navigation, and shows an alert unless the result is ResultOk.
 */
package veldenia.ambi.pages;

import veldenia.regent.R;

class CloudModifyCallback implements veldenia.ambi.gateway.cloud.ResultCallback
{
    @Override
    public void onResult(veldenia.ambi.gateway.cloud.Result r, Object obj)
    {
        page.setUser(page.getCasa().getDomain().getUser(), false);
        page.removeFromNavigation();
        if (r!= veldenia.ambi.gateway.cloud.Result.ResultOk)
            page.showAlert(R.string.user_modify_failed);
    }
    CloudModifyCallback(UserPage page)
    {
        this.page=page;
    }
    final UserPage page;
}
