/*
 * Puts the unit grid page into multi-select-from-root mode when a result reports a selection, then
 * redraws the grid, applies the mode to each unit view and refreshes the action bar.
 */
package veldenia.ambi.pages;

import android.widget.BaseAdapter;

import veldenia.ambi.gateway.bluetooth.ResultListener;

class SelectionModeListener implements ResultListener {
    final UnitGridPage page;

    SelectionModeListener(UnitGridPage page) {
        this.page = page;
    }

    @Override
    public void onResult(boolean selected) {
        // A false result leaves the page unchanged.
        if (selected) {
            page.viewMode = UnitViewMode.UnitViewModeSelectMultipleFromRoot;

            if (page.gridView != null) {
                ((BaseAdapter) page.gridView.getAdapter()).notifyDataSetInvalidated();
                page.gridView.invalidateViews();
            }

            if (page.adapter != null) {
                for (UnitView item : page.adapter.getUnitViews())
                    item.setViewMode(page.viewMode);
            }

            page.updateActionBar();
        }
    }
}
