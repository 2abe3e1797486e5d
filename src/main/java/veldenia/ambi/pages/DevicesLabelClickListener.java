/*
 * Dialog button handler that opens the nearby devices list for the scanner page, anchored to that
 * page's devices label.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;
import android.view.View;

import veldenia.regent.R;

class DevicesLabelClickListener
implements DialogInterface.OnClickListener
{
	final UI page;
	DevicesLabelClickListener(UI page)
	{
		this.page = page;
	}
	@Override
	public void onClick(DialogInterface dialogInterface, int i)
	{
		View base = page.m_scannerPage.getView();
		// If the scanner page has no view yet, a null anchor is passed on.
		View label = base != null ? base.findViewById(R.id.devices_label) : null;
		page.showNearbyDevices(label, page.m_scannerPage);
	}
}
