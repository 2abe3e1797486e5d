/*
 * Dialog button handler that takes no action for any button.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;

class NoOpClickListener2
implements DialogInterface.OnClickListener
{
	final UI page;
	NoOpClickListener2(UI page)
	{
		this.page = page;
	}

	@Override
	public void onClick(DialogInterface dialog, 
		int which) {}  
}
