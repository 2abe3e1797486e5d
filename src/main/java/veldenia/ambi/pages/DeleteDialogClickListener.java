/*
 * Dialog button listener that, whichever button is pressed, shows the user page through the site
 * list page's UI inside that page's parent popup.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;

class DeleteDialogClickListener implements DialogInterface.OnClickListener
{
    final SiteListPage page;

    DeleteDialogClickListener(SiteListPage page)
    {
        this.page = page;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        page.getCasa().getUi().showUserPage(this.page.getParentPopup(), true, null);
    }
}
