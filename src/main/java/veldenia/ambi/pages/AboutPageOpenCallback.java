/*
 * Handles the result of a cloud connection action. Success opens the about page; failure moves the
 * more page's focus to its secondary view and refreshes its counts.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.cloud.ConnectionAction;

class AboutPageOpenCallback implements ConnectionAction {

	final MorePage page;

	AboutPageOpenCallback(MorePage page) {

		this.page = page;

	}

	@Override
	public void execute(boolean success) {

		if (success) {
			UI ui = this.page.getCasa().getUi();
			// Tablets open the page inside the more page; other devices get a popup with no
			// parent.
			boolean isPopup = this.page.getCasa().isTablet() == false;
			MorePage parent = this.page.getCasa().isTablet() ? this.page : null;
			ui.showPage("AboutPage", AboutPage.class, isPopup, true, parent, null, null);
		} else {

			MorePage page = this.page;
			page.focusView = page.secondaryFocusView;
			MorePage.lastFocusId = MorePage.secondaryFocusId;
			page.refreshCounts(true);

		}

	}

}
