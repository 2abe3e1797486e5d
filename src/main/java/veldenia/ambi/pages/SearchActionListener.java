/*
 * When the name field sends editor action 6 and the page has both a cell and that field, saves the
 * field's text as the cell's name.
 */
package veldenia.ambi.pages;

import android.view.KeyEvent;
import android.widget.TextView;

import veldenia.ambi.util.CasaLog;

class SearchActionListener implements TextView.OnEditorActionListener {
    final UnitGridPage page;

    SearchActionListener(UnitGridPage unitGridPage) {
        this.page = unitGridPage;
    }

    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        CasaLog.info(this + "onEditorAction " + keyEvent);
        if (actionId == 6 && textView == this.page.nameEdit && this.page.cell != null && this.page.nameEdit != null) {
            this.page.cell.setName(this.page.nameEdit.getText().toString());
        }
        // Returning false leaves the action unconsumed, so default handling still runs.
        return false;
    }
}
