/*
 * Dialog click handler that retries a hub login with the password typed into a text field. It
 * marks the hub for re-authentication only when replace is set, stores the password through
 * setUserLogin, then calls login again with the same role and replace flag, the stored listener,
 * and index plus one.
 */
package veldenia.ambi.model;

import android.content.DialogInterface;
import android.widget.EditText;

import veldenia.ambi.gateway.bluetooth.ResultListener;

class RetryConnectListener implements DialogInterface.OnClickListener {
    final Network2 hub;
    final EditText input;
    final boolean replace;
    final AccessRole role;
    final int index;
    final ResultListener site;

    RetryConnectListener(Network2 hub, EditText input, boolean replace, AccessRole role, int index, ResultListener site) {
        this.hub = hub;
        this.input = input;
        this.replace = replace;
        this.role = role;
        this.index = index;
        this.site = site;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String password = input.getText().toString();

        if (replace) {
            hub.needsReauth = true;
        }

        hub.setUserLogin(password);

        hub.login(role, index + 1, site, replace);
    }
}
