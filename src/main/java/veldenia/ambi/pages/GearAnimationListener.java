/*
 * A result callback that starts editing on the photo page only when the operation succeeded; a
 * failure does nothing.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;

class GearAnimationListener implements ResultListener {
	
	final BigPhotoFragment page;
	
	GearAnimationListener (BigPhotoFragment page) {
		
		this.page = page;
	}

	@Override
	public void onResult(boolean success) {
		
		if (success) {
			page.startEditing();
		}
	}
}
