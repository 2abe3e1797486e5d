/*
 * Promotes the network in a tapped view's tag to the admin role. A tap is dropped unless the tag
 * is a Network2 that permissionCheck accepts. If the found page is not a popup, confirmDialog is
 * closed first, and setRole then reports back through a FoundPageListener bound to this listener
 * and the network.
 */
package veldenia.ambi.pages;

import android.view.View;

import veldenia.ambi.model.AccessRole;
import veldenia.ambi.model.Network2;
import veldenia.ambi.util.UiUtils;

class AdminRoleClickListener implements View.OnClickListener
{
    final DeviceFoundPage page;
    final NetworkPredicate permissionCheck;
    final NetworkListPage confirmDialog;

    AdminRoleClickListener(DeviceFoundPage page, NetworkPredicate permissionCheck, NetworkListPage confirmDialog)
    {
        this.page = page;
        this.permissionCheck = permissionCheck;
        this.confirmDialog = confirmDialog;
    }

    @Override
    public void onClick(View view)
    {
        // A null tag fails instanceof too, so the predicate is only called with a real Network2.
        if (view.getTag() instanceof Network2 == false
                || permissionCheck.accepts((Network2) view.getTag()) == false)
            return;

        if (page.isPopup() == false)
        {
            UiUtils.closePage(page.getCasa(), confirmDialog.getParentPopup(), confirmDialog);
        }

        Network2 toChange = (Network2) view.getTag();

        toChange.setRole(AccessRole.RoleAdmin, new FoundPageListener(this, toChange));
    }
}
