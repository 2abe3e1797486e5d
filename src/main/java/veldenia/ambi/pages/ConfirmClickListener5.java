package veldenia.ambi.pages;

import android.content.DialogInterface;

class ConfirmClickListener5 implements DialogInterface.OnClickListener {
    final PageManager owner;
    ConfirmClickListener5(PageManager owner){
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The pressed button is ignored; whatever value the dialog has selected is handed on.
        PageManager.handleDialogChoice(owner, owner.dialog.getSelectedValue());
    }
}
