package veldenia.ambi.pages;

import java.util.List;

import veldenia.ambi.gateway.cloud.Result;
import veldenia.ambi.model.AccessControl;
import veldenia.ambi.model.ThumbnailProvider;
import veldenia.ambi.model.UserAccount;
import veldenia.ambi.util.UiUtils;

/**
 * Modify the list of edit/add users.
 */
class CloudListRunnable implements Runnable {

    final CloudResultCallback4 owner;
    final Result result;
    final Object data;

    CloudListRunnable(CloudResultCallback4 owner, Result result, Object data) {
        this.owner = owner;
        this.result = result;
        this.data = data;
    }

    @Override
    public void run() {
        // Any non-list data is treated as failure. The list is assumed to hold AccessControl
        // items.
        if (result == Result.ResultOk && data instanceof List) {
            owner.page.accessControls = (List<AccessControl>) data;
            // A non-empty email opens the editor for the first entry whose user email equals it.
            // With no match the page stays as it is.
            if (owner.email != null && owner.email.length() > 0) {
                for (AccessControl accessControl : owner.page.accessControls) {
                    ThumbnailProvider thumbnail = accessControl.getCertificate();
                    if (thumbnail instanceof UserAccount && owner.email.equals(((UserAccount) thumbnail).getEmail())) {
                        // Navigation is removed only while the page still has a view.
                        if(owner.page.getView() != null) {
                            owner.page.removeFromNavigation();
                        }
                        owner.page.openRolePage(accessControl);
                        break;
                    }
                }
                
            } else if (owner.email != null) {
                owner.page.removeFromNavigation();
                
            } else {
                if (owner.page.gatewayCallback != null) {
                    owner.page.gatewayCallback.onResult(true);
                }
                if (owner.page.accessControls.size() == 0) {
                    owner.page.showAddUserDialog();
                }
            }
        } else {
            // On failure a page given an email is closed. Otherwise failure is reported to
            // gatewayCallback, if one is set.
            if (owner.email != null) {
                UiUtils.closePage(owner.page.getCasa(), owner.page.getParentPopup(), owner.page);
            } else if (owner.page.gatewayCallback != null) {
                owner.page.gatewayCallback.onResult(false);
            }
        }
    }
}
