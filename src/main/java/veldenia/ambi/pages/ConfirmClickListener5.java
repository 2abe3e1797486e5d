package veldenia.ambi.pages;

import android.content.DialogInterface;

class ConfirmClickListener5 implements DialogInterface.OnClickListener {
    final UI owner;
    ConfirmClickListener5(UI owner){
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The pressed button is ignored; the selected network gets its firmware update page.
        owner.showNetworkUpdate(owner.m_domain.getSelectedNetwork());
    }
}
