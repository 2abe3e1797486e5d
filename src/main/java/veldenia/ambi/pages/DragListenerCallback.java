/*
 * On success, puts the gallery page into edit mode and updates the menu only if the mode changed.
 * Every photo holder then enters edit mode and the page becomes the grid's drag listener.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;

class DragListenerCallback implements ResultListener {

	final GalleryPage page;

	DragListenerCallback(GalleryPage page) {

		this.page = page;

	}

	@Override
	public void onResult(boolean success) {

		if (success) {

			if (this.page.editMode == false) {
				this.page.editMode = true;
				this.page.updateMenu();
			}

			for (PhotoView holder: this.page.holders) {
				holder.enterEditMode();
			}

			if (this.page.gridView != null) {
				this.page.gridView.setOnDragListener(this.page);
			}

		}

	}

}
