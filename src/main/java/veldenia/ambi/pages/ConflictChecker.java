/*
 * Runs one network conflict check at a time. start resets any earlier check, stores the network
 * and the result callback, starts a timer that runs a UiPollingTask every 500 ms, and shows a
 * yes/no conflict dialog when the gateway's bluetooth model reports a conflict. run reports
 * success once the model's conflict state becomes ConflictStateNo. succeed, fail, abort and cancel
 * all end in reset, which dismisses the dialog, stops the timer and drops the callback, so later
 * calls report nothing until the next start.
 */
package veldenia.ambi.pages;

import androidx.fragment.app.DialogFragment;
import veldenia.ambi.gateway.bluetooth.NetworkConfiguration;
import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.model.ConflictState;
import veldenia.ambi.model.Network2;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.util.Timer;
import java.util.TimerTask;

public class ConflictChecker implements Runnable {

    /**
     * The dialog on screen, if any; reset dismisses it and clears this field.
     */
    private DialogFragment dialog;
    Network2 network;

    private Timer timer;
    TimerTask timerTask;
    boolean checking;

    private ResultListener callback;

    final Casa getActivity() {
        return network.getDomain().getCasa();
    }

    /**
     * True when a connection exists and it reports a conflict; both dialogs are shown only in that
     * case.
     */
    private boolean isConnectionReady() {
        NetworkConfiguration conn = getConnection();

        return (conn != null) && conn.hasConflict();
    }

    final NetworkConfiguration getConnection() {
        if (network == null) return null;

        return network.getGatewayManager().getBluetoothModel();
    }

    private boolean isNoConflict() {
        NetworkConfiguration conn = getConnection();

        return (conn != null && conn.getConflictState() == ConflictState.ConflictStateNo);
    }

    /**
     * abort and fail behave the same: each reports false, then resets.
     */
    final void abort() {
        if (callback != null ) callback.onResult(false);
        reset();
    }

    final void fail() {
        if (callback != null) callback.onResult(false);
        reset();
    }

    private void succeed() {
        if (callback != null) callback.onResult(true);
        reset();
    }


    /**
     * The callback is cleared last, so a result already delivered is not followed by another one.
     */
    private void reset() {
        UiUtils.dismissDialog(dialog);
        dialog = null;

        stopTimer();

        callback = null;
    }

    void showConflictOne() {
        if (!isConnectionReady()) return ;

        dialog = UiUtils.showConfirmDialog(getActivity(), "ConflictAlertOne", R.string.network_conflictTitle, R.string.network_conflictMessage,
                R.string.btn_yes, new ConfirmClickListener(this), R.string.btn_no, new DismissClickListener2(this));
    }

    final void showConflictTwo() {
        if (!isConnectionReady()) return ;

        dialog = UiUtils.showConfirmDialog(getActivity(), "ConflictAlertTwo", R.string.network_conflictTitle, R.string.network_conflictMessageResolve,
                R.string.btn_yes, new NewGatewayClickListener(this), R.string.btn_no, new CancelClickListener3(this));
    }


    private void startTimer() {
        // This guard keeps a single timer, even when startTimer is called again before stopTimer.
        if (timer != null) return;

        timer = new Timer();
        timerTask = new UiPollingTask(this);
        // The first poll runs with no delay, and polls then repeat every 500 ms until stopTimer.
        timer.schedule(timerTask, 0, 500);
    }

    private void stopTimer() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }

        if (timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
        }

        checking = false;
    }

    public void cancel() {
        reset();
    }

    public void start(Network2 _network, ResultListener _callback) {

        // Resetting first replaces any earlier check without reporting a result to its callback.
        reset();

        network = _network;
        callback = _callback;

        startTimer();
        showConflictOne();
    }

    @Override
    public void run() {

        // A poll that finds no conflict reports true and resets, which also stops the timer; any
        // other state leaves polling running.
        if (isNoConflict()) {
            succeed();
        }
        checking = false;
    }
}
