package veldenia.ambi.pages;

import android.content.DialogInterface;

class DismissDialogClickListener implements DialogInterface.OnClickListener
{
    final PageManager page;

    DismissDialogClickListener(PageManager page)
    {
        this.page = page;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Any button runs dismissAllDialogs on the page manager.
        page.dismissAllDialogs();
    }
}
