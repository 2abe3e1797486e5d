package veldenia.ambi.pages;

import veldenia.ambi.util.UiUtils;

class RefreshRunnable implements Runnable {
    RefreshRunnable(UI ui) {
        this.page = ui;
    }

    @Override
    public void run() {
        if (this.page.m_mainPage != null) {
            this.page.m_mainPage.reloadTabs();
        }
        // The current page is refreshed only when the back stack is not empty and a current page
        // exists.
        if (this.page.m_fm.getBackStackEntryCount() > 0 && this.page.m_currentPage != null) {
            UiUtils.refreshPage(this.page.m_currentPage);
        }
    }

    final UI page;
}
