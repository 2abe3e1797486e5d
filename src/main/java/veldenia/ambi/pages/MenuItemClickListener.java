/*
 * Ties one menu item to a view click, so that tapping the view sends that item to the scene page's
 * onMenuAction.
 */
package veldenia.ambi.pages;

import android.view.MenuItem;
import android.view.View;

class MenuItemClickListener implements View.OnClickListener {

    final ScenePage page;
    final MenuItem item;

    MenuItemClickListener(ScenePage page, MenuItem item) {
        this.page = page;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        page.onMenuAction(item);
    }
}
