package veldenia.ambi.pages;

// Re-applies the current page if it is still the one that was current on creation.
class PageRefresher implements Runnable {
	final PageManager owner;
	private PopupFragment page;

	PageRefresher(PageManager pageManager) {
		owner = pageManager;
		// Captured here. run re-applies the page only if no other page has become current since.
		page = owner.currentPage;
	}

	@Override
	public void run() {
		if (owner.currentPage == page)
			owner.setCurrentPage(owner.currentPage);
	}
}
