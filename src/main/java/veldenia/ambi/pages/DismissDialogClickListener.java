/*
 * Dialog click listener that holds a UI reference and delegates every button press to its
 * openPlayStore method.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;

class DismissDialogClickListener implements DialogInterface.OnClickListener
{
    final UI page;

    DismissDialogClickListener(UI page)
    {
        this.page = page;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Any button opens the store page.
        page.openPlayStore();
    }
}
