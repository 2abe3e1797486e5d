/*
 * Handles the result of a password reset request by hiding the progress indicator and showing a
 * dialog with an OK button. A successful or not-found result only shows the matching message. Any
 * other result also adds a retry button whose listener sends the same request again through the
 * network with the same gateway listener.
 */
package veldenia.ambi.model;

import androidx.appcompat.app.AlertDialog;

import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.gateway.cloud.Result;
import veldenia.ambi.gateway.cloud.ResultCallback;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

class PasswordResetCallback2 implements ResultCallback {

    final Network2 network;
    final ResultListener gateway;

    PasswordResetCallback2(Network2 network, ResultListener gateway) {
        this.network = network;
        this.gateway = gateway;
    }

    @Override
    public void onResult(Result result, Object data) {
        UiUtils.hideProgress();
        int title = -1;
        int msgId = -1;
        // The builder starts with no title and no message; the message is set below once the
        // result has been matched.
        AlertDialog.Builder builder = UiUtils.createDialogBuilder(this.network.getActivity(), title, null, -1, null, R.string.btn_ok, new RemoveClickListener(this), -1, null);
        if (result == Result.ResultOk) {
            msgId = R.string.msg_passwordResetSent;
        } else if (result == Result.ResultNotFound) {
            msgId = R.string.msg_passwordResetNotFound;
        } else {
            msgId = R.string.msg_passwordResetFailed;
            builder.setNeutralButton(R.string.btn_retry, new ResetRetryClickListener(this));
        }
        builder.setMessage(msgId);
        UiUtils.showDialog(this.network.getActivity(), "resetPasswordWithNetwork", builder, false);
    }
}
