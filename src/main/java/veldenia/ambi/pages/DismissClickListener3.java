package veldenia.ambi.pages;

import android.content.DialogInterface;

/**
 * Any button cancels the upgrade through startPairing(0), which pairs nothing, shows every unit
 * again and closes the page.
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
		dialog.startPairing(0);
	}
}
