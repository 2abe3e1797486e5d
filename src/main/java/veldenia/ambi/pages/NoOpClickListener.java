/*
 * A dialog click listener that does nothing; onClick does not use the stored UI reference.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
    final UI dialog;

    NoOpClickListener(UI dialog) {
        this.dialog = dialog;
    }
    @Override
    public void onClick(DialogInterface dialog, int id) {
    }
}
