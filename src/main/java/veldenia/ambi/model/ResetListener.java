/*
 * Dialog click handler that hides the progress indicator and then asks the request's model to show
 * the reset password dialog for the request's email.
 */
package veldenia.ambi.model;

import android.content.DialogInterface;

import veldenia.ambi.util.UiUtils;

/**
 * Local helper class.
 */
class ResetListener implements DialogInterface.OnClickListener {
    final PasswordResetCallback request;

    ResetListener(PasswordResetCallback request) {
        this.request = request;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        UiUtils.hideProgress();
        request.model.showResetPasswordDialog(request.email, request.ui);
    }
}
