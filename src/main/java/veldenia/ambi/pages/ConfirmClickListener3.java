package veldenia.ambi.pages;

import android.content.DialogInterface;

import veldenia.ambi.model.CircadianProfile;

class ConfirmClickListener3 implements DialogInterface.OnClickListener {
    final CircadianProfilesPage owner;
    final CircadianProfile item;

    ConfirmClickListener3(final CircadianProfilesPage owner, final CircadianProfile item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Ignores which button was pressed and calls access$200 for the item with true.
        CircadianProfilesPage.access$200(this.owner, this.item, true);
    }
}
