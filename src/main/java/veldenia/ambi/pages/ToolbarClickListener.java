/*
 * Routes scene toolbar buttons by their string tags. Trash and add call selectCells with false or
 * true on the cell page, if one exists. List opens the daylight settings unless the network
 * upgrade check intervenes, and config opens the scene settings.
 */
package veldenia.ambi.pages;

import android.view.MenuItem;
import android.view.View;

import veldenia.ambi.model.FirmwareProtocol;
import veldenia.regent.R;

class ToolbarClickListener implements View.OnClickListener {
	final ScenePage owner;

	ToolbarClickListener(ScenePage scenePage) {
		owner = scenePage;
	}

	@Override
	public void onClick(View v) {
		// Tags are matched with ==, so only the identical String instance, such as the same
		// literal, matches.
		if (v.getTag() == "trash") {
			// Nothing happens when no cell page exists.
			if (owner.cellPage == null) return;

			owner.cellPage.selectCells(false);

		} else if (v.getTag() == "add") {
			if (owner.cellPage == null) return;

			owner.cellPage.selectCells(true);

		} else if (v.getTag() == "list") {
			MenuItem item = owner.toolbarMenuView.getMenu().findItem(R.id.scene_daylight);

			// The daylight settings open only when showNetworkUpgrade returns false for the
			// daylight protocol version.
			if (!owner.getCasa().getUi().showNetworkUpgrade(
					owner.scene.getNetwork(),
					owner,
					item.getActionView(),
					FirmwareProtocol.ProtocolVersionWithDaylight.getValue()))
				owner.openSettings(item);

		} else if (v.getTag() == "config") {
			owner.openSettings(owner.toolbarMenuView.getMenu().findItem(R.id.scene_settings));
		}
	}
}
