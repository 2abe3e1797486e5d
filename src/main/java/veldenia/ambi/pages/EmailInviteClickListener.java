/*
 * Dialog button listener that invites a user by email. A non-empty address hides the keyboard, is
 * logged, and is sent to the cloud connector to set a site role on the page's site and network,
 * with GatewayResultCallback handling the reply. An empty field does nothing.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;
import android.widget.EditText;

import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

class EmailInviteClickListener implements DialogInterface.OnClickListener {
    final SitePrivilegesPage page;
    final EditText emailField;

    EmailInviteClickListener(SitePrivilegesPage sitePrivilegesPage, EditText editText) {
        this.page = sitePrivilegesPage;
        this.emailField = editText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String email = this.emailField.getText().toString();
        if (email != null && email.length() > 0) {
            UiUtils.hideKeyboard();
            CasaLog.info(this + " email of user " + email);
            this.page.domain.getCloudConnector().setSiteRole(this.page.site, this.page.network, email, new GatewayResultCallback(this, email));
        }
    }
}
