/*
 * Dialog click handler that reads a name and a password from two text fields and stores the name
 * in hub.emptyString before checking either. With both non-empty it starts an email login through
 * the domain's cloud connector, handing this listener and the name to a NetworkLoginCallback.
 */
package veldenia.ambi.model;

import android.content.DialogInterface;
import android.widget.EditText;

import veldenia.ambi.gateway.bluetooth.ResultListener;

class NetworkCreateListener implements DialogInterface.OnClickListener {
    final Network2 hub;
    final EditText nameInput;
    final EditText passwordInput;
    final ResultListener callback;

    NetworkCreateListener(Network2 hub, EditText nameInput, EditText passwordInput, ResultListener callback) {
        this.hub = hub;
        this.nameInput = nameInput;
        this.passwordInput = passwordInput;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String name = nameInput.getText().toString();
        String password = passwordInput.getText().toString();
        hub.emptyString = name;
        // A request is made only with both a name and a password. Otherwise the callback gets
        // false.
        if (name.length() > 0 && password.length() > 0) {
            hub.domain.getCloudConnector().emailLogin(name, password, new NetworkLoginCallback(this, name));
        }
        else {
            hub.finishConnect(callback, false);
        }
    }
}
