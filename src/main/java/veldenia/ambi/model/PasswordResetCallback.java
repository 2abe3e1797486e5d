/*
 * Reports the outcome of a password reset request in a dialog with an OK button, shown through the
 * network's activity. The message names the email address for a success or for an unknown address,
 * and is generic for any other result. Every non-success result also gets a retry button. The
 * dialog is shown under the tag passwordResetRequest.
 */
package veldenia.ambi.model;

import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.gateway.cloud.Result;
import veldenia.ambi.gateway.cloud.ResultCallback;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

class PasswordResetCallback implements ResultCallback {

    final Network2 model;
    final ResultListener ui;
    final String email;

    PasswordResetCallback (Network2 m, ResultListener u, String e) {
        this.model = m; this.ui = u;
        this.email = e;
    }

    @Override
    public void onResult(Result result, Object response) {

        androidx.appcompat.app.AlertDialog.Builder provider = UiUtils.createDialog(model.getActivity(), -1, null, -1, null, R.string.btn_ok, new ConfirmListener(this), -1, null);

        if (result == Result.ResultOk) {
            String message = UiUtils.getString(model.getActivity(), R.string.msg_passwordResetEmailSent, new Object[] { this.email });
            provider.setMessage(message);
        }
        else if (result == Result.ResultNotFound) {
            String message = UiUtils.getString(model.getActivity(), R.string.msg_passwordResetEmailNotFound, new Object[] { this.email });
            provider.setMessage(message);
        }
        else {
            provider.setMessage(R.string.msg_passwordResetFailed);
        }

        // Success ends the flow, so only the not-found and failure cases offer a retry through
        // ResetListener.
        if (result != Result.ResultOk) {
            provider.setNeutralButton(R.string.btn_retry, new ResetListener(this));
        }

        UiUtils.showDialog(model.getActivity(), "passwordResetRequest", provider, false);
    }
}
