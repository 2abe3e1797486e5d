/*
 * Updates the unpair dialog on completion: the negative button becomes OK, the activity indicator
 * is hidden, the message reports success or failure, and the owner's animation stops.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;
import android.view.View;

import veldenia.regent.R;

class UnpairResultRunnable implements Runnable
{
	final ConnectedCallback owner;
	final boolean succeeded;

	UnpairResultRunnable(ConnectedCallback container, boolean _succeeded)
	{
		owner = container;
		succeeded = _succeeded;
	}
	@Override
	public void run()
	{
		// The cast gives access to the negative button.
		androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) owner.callback.getDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(R.string.btn_ok);
		owner.callback.getDialog().findViewById(R.id.activity_indicator).setVisibility(View.GONE);
		owner.callback.setMessage(succeeded ? "Device was unpaired" : "Unpairing failed");
		owner.owner.stopAnimation();
	}
}
