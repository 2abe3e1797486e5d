package veldenia.ambi.pages;

import android.content.DialogInterface;
import android.view.View;

import veldenia.regent.R;

/**
 * Opens nearby devices anchored at the scanner page's devices label. With no base view, the anchor
 * is null.
 */
class DevicesLabelClickListener
implements DialogInterface.OnClickListener
{
	final PageManager page;
	DevicesLabelClickListener(PageManager page)
	{
		this.page = page;
	}
	@Override
	public void onClick(DialogInterface dialogInterface, int i)
	{
		View base = page.scannerPage.getView();
		View label = base != null ? base.findViewById(R.id.devices_label) : null;
		page.showNearbyDevices(label, page.scannerPage);
	}
}
