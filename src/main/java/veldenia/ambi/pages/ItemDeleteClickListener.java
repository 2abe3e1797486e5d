package veldenia.ambi.pages;

import android.content.DialogInterface;

class ItemDeleteClickListener implements DialogInterface.OnClickListener
{
    final PageManager page;
    final long itemId;

    ItemDeleteClickListener(PageManager page, long itemId)
    {
        this.page = page;
        this.itemId = itemId;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        // Every button marks the message with this id as shown, whatever the value of i.
        this.page.domain.setShownMotd(this.itemId);
    }
}
