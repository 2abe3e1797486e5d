/*
 * Dialog handler that reads a typed number and hands it to the settings page as a diagnostic id,
 * but only for the neutral button.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;
import android.widget.EditText;

import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

class DiagnosticIdDialogListener
    implements DialogInterface.OnClickListener
{
	final SettingsPage page;
	final EditText input;
    DiagnosticIdDialogListener(SettingsPage page, EditText input)
    {
    	this.page = page;
    	this.input = input;
    }
    
    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        CasaLog.info("enterDiagnosticId: " + i);
        // Any other button only logs which one was pressed.
        if(i == DialogInterface.BUTTON_NEUTRAL)
        {
            String id = input.getText().toString();
            // The text is parsed in base 10 before it is logged and passed on.
            int idi = UiUtils.parseNumber(id, 10);
            CasaLog.info("id=" + id + " idi=" + idi);
            page.enterDiagnosticId(idi);
        }
    }
}
