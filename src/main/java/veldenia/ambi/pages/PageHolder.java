package veldenia.ambi.pages;

import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Listens to the main page's bottom navigation and shows the tab picked there.
 */
class PageHolder implements BottomNavigationView.OnNavigationItemSelectedListener {
    final MainPage page;

    PageHolder(MainPage page) {
        this.page = page;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        Menu menu = page.getNavigationView().getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i) == item) {
                page.selectedIndex = i;
            }
        }
        new NavSelectRunnable(this).run();
        return true;
    }
}
