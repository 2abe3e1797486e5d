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
        // Ignores which button was pressed and deletes the item, then shows the list again.
        this.owner.deleteProfile(this.item, true);
    }
}
