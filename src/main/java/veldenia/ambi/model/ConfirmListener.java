/*
 * Dialog click handler that, for any button it is attached to, asks the request's model to prompt
 * for connecting again, passing false.
 */
package veldenia.ambi.model;

import android.content.DialogInterface;

/**
 * Local helper class.
 */
class ConfirmListener implements DialogInterface.OnClickListener {
    final PasswordResetCallback request;

    ConfirmListener(PasswordResetCallback request) {
        this.request = request;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        request.model.promptConnect(request.ui, false);
    }
}
