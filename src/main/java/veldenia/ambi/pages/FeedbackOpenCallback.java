/*
 * Opens the FeedbackPage popup once a connection action reports success, passing the settings page
 * and the view captured at construction; on failure nothing is shown.
 */
package veldenia.ambi.pages;

import android.view.View;

import veldenia.ambi.gateway.cloud.ConnectionAction;
import veldenia.ambi.util.CasaLog;

class FeedbackOpenCallback implements ConnectionAction
    {
        final SettingsPage owner;
        final View view;

        FeedbackOpenCallback(SettingsPage owner, View view)
        {
            this.owner = owner;
            this.view = view;
        }

        public void execute(boolean success)
        {
            if (success)
            {
                CasaLog.info(this+"openFeedback");
                owner.getCasa().getUi().showPage("FeedbackPage", FeedbackPage.class, true, true, owner, view, PopupFragment.createRect(600, 610));
            }
        }
    }
