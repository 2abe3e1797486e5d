package veldenia.ambi.pages;

// Re-applies the current page if it is still the one that was current on creation.
class PageRefresher implements Runnable {
	final UI owner;
	private PopupFragment page;

	PageRefresher(UI pageManager) {
		owner = pageManager;
		// Captured here. run re-applies the page only if no other page has become current since.
		page = owner.m_currentPage;
	}

	@Override
	public void run() {
		if (owner.m_currentPage == page)
			owner.setCurrentPage(owner.m_currentPage);
	}
}
