package veldenia.ambi.pages;

import android.content.DialogInterface;

/**
 * Any button resets the page's prompt through updatePrompt(0).
 */
class DismissClickListener3
implements DialogInterface.OnClickListener
{
	final ExtendedUpgradePage dialog;
	DismissClickListener3(ExtendedUpgradePage dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void onClick(
		DialogInterface dialogInterface, 
		int i)
	{
		dialog.updatePrompt(0);
	}
}
