/*
 * Switches the grid page into edit mode once the permission result is true. A group cell also
 * refreshes its name field and asks an enclosing UnitGridPage for edit permission. Then the grid,
 * every known unit view and the action bar are refreshed. A false result leaves the mode
 * unchanged.
 */
package veldenia.ambi.pages;

import android.widget.BaseAdapter;

import veldenia.ambi.gateway.bluetooth.ResultListener;

class EditModeCallback implements ResultListener {
    final UnitGridPage page;

    EditModeCallback(UnitGridPage unitGridPage) {
        this.page = unitGridPage;
    }

    @Override
    public void onResult(boolean ok) {
        if (ok) {
            this.page.viewMode = UnitViewMode.UnitViewModeEdit;
            if (this.page.isGroupCell()) {
                this.page.updateNameField();
                if (this.page.parentPage instanceof UnitGridPage) {
                    ((UnitGridPage) this.page.parentPage).requestEditPermission();
                }
            }
            if (this.page.gridView != null) {
                ((BaseAdapter) this.page.gridView.getAdapter()).notifyDataSetInvalidated();
                this.page.gridView.invalidateViews();
            }
            if (this.page.adapter != null) {
                for (UnitView unitView : this.page.adapter.getUnitViews()) {
                    unitView.setViewMode(this.page.viewMode);
                }
            }
            this.page.updateActionBar();
        }
    }
}
