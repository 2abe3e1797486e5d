package veldenia.ambi.pages;

import veldenia.ambi.util.UiUtils;

class RefreshRunnable implements Runnable {
    RefreshRunnable(PageManager ui) {
        this.page = ui;
    }

    @Override
    public void run() {
        if (this.page.mainPage != null) {
            this.page.mainPage.reloadTabs();
        }
        // The current page is refreshed only when b() is above zero and a current page exists.
        if (this.page.fragmentManager.b() > 0 && this.page.currentPage != null) {
            UiUtils.refreshPage(this.page.currentPage);
        }
    }

    final PageManager page;
}
