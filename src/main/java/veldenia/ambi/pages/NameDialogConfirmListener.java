package veldenia.ambi.pages;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

/**
 * Edit dialog of a DALI detail row. OK stores the typed text as the row's property, Reset clears
 * it; either way the page's property handling updates the row and the unit's details.
 */
class NameDialogConfirmListener implements DialogInterface.OnClickListener {
    final DaliDetailPage page;
    final Object[] row;
    final EditText input;

    NameDialogConfirmListener(DaliDetailPage page, Object[] row, EditText input, View view) {
        this.page = page;
        this.row = row;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String value = which == DialogInterface.BUTTON_NEUTRAL ? null : input.getText().toString();
        page.onProperty(page.daliDevice, (String) row[0], value);
        page.scheduleRefresh();
    }
}
