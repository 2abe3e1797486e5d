/*
 * Dialog click handler that detaches the unit view's current unit, doing nothing when no unit is
 * set; the button index is ignored.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;

class DialogOkListener implements DialogInterface.OnClickListener {
    final UnitView page;

    DialogOkListener(UnitView unitView) {
        page = unitView;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        if (page.m_unit != null) {
            page.m_unit.detach();
        }
    }
}
