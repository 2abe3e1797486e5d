/*
 * Dialog button listener that, whichever button is pressed, records the stored item id as shown
 * through the UI's domain setShownMotd call.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;

class ItemDeleteClickListener implements DialogInterface.OnClickListener
{
    final UI page;
    final long itemId;

    ItemDeleteClickListener(UI page, long itemId)
    {
        this.page = page;
        this.itemId = itemId;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        this.page.m_domain.setShownMotd(this.itemId);
    }
}
