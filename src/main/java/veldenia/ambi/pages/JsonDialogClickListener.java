/*
 * Dialog click handler that asks the page's cloud connector to run an AboutCallback for whichever
 * button was pressed. The callback is built from this listener, which carries the page and the
 * JSON given at construction.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;

import org.json.JSONObject;

class JsonDialogClickListener implements DialogInterface.OnClickListener
{

    final UI page;
    final JSONObject settings;

    JsonDialogClickListener( final UI pageManager, final JSONObject json)
    {
        this.page = pageManager;
        settings = json;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        page.m_CloudConnector.runAction( new AboutCallback(this));
    }
}
