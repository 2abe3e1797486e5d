/*
 * When run, shows the stored photo large on the gallery page, passing true to showBigPhoto.
 */
package veldenia.ambi.pages;

import veldenia.ambi.model.Photo;

class FixtureRefreshRunnable implements Runnable {

	final GalleryPage page;
	final Photo fixture;

	FixtureRefreshRunnable(GalleryPage page, Photo fixture) {

		this.page = page;
		this.fixture = fixture;

	}

	@Override
	public void run() {

		this.page.showBigPhoto(this.fixture, true);

	}

}
