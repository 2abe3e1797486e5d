/*
 * Checks the bottom navigation item at the page's selectedIndex and then refreshes the page's
 * navigation.
 */
package veldenia.ambi.pages;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Runnable handling the selection of a new page.
 */
class NavSelectRunnable implements Runnable {
    final PageHolder pageHolder;

    NavSelectRunnable(PageHolder holder) {
        this.pageHolder = holder;
    }

    @Override
    public void run() {
        BottomNavigationView navigation = this.pageHolder.page.getNavigationView();
        // Without a navigation view only the checkmark is skipped; refreshNavigation still runs.
        if (navigation != null) {
            navigation.getMenu().getItem(this.pageHolder.page.selectedIndex).setChecked(true);
        }
        this.pageHolder.page.refreshNavigation();
    }
}
