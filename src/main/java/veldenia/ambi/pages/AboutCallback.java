/*
 * Runs after a connection attempt. Only on success does it open the about dialog through the
 * listener's page and pass it the listener's settings. On failure nothing is shown.
 */
package veldenia.ambi.pages;

import android.view.View;

import veldenia.ambi.gateway.cloud.ConnectionAction;

class AboutCallback implements ConnectionAction {
    final JsonDialogClickListener page;

    AboutCallback(JsonDialogClickListener listener) {
        this.page = listener;
    }

    @Override
    public void execute(boolean success) {
        if (success) {
            // The dialog is sized by createRect(600, 700) and given a new View built on the page's
            // activity.
            AboutPage dialog = (AboutPage) page.page.showPage(
                    "AboutPage",
                    AboutPage.class,
                    true,
                    true,
                    page.page.m_scannerPage,
                    new View(page.page.m_activity),
                    PopupFragment.createRect(600, 700)
            );
            dialog.setAboutData(page.settings);
        }

    }
}
