/*
 * Confirms a dialog by removing the photo view's scene; the pressed button is not checked.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;

class ConfirmDialogClickListener implements DialogInterface.OnClickListener {

	final PhotoView page;

	ConfirmDialogClickListener(PhotoView page) {

		this.page = page;

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		this.page.getScene().remove();

	}

}
