/*
 * Drives saving a modified network: a cloud sync and, when there is a key store and the network
 * has a ready unit, a Bluetooth gateway update. startUpdate decides needsUpdate, then
 * syncWithCloud commits or saves the key store and shows a progress dialog. The later steps,
 * openConnection, onKeyStoreSynced and onCancelled, report success or failure through runnables
 * posted after 400 ms. Only one dialog is held at a time, and each new one dismisses the previous
 * one.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.model.KeyStore;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.StateListener;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

/**
 * Handles Cloud and gateway sync when saving modified network
 */
public class NetworkUpdater {

    StateListener callback;
    Network2 network;
    private ResultListener gateway;
    private KeyStore networkModel;
    UiUtils.DialogHandle dialog;
    private boolean needsUpdate;

    public NetworkUpdater(Network2 network, ResultListener bridge, KeyStore networkModel, StateListener callback) {
        this.network = network;
        this.gateway = bridge;
        this.networkModel = networkModel;
        this.callback = callback;
    }

    private Casa getActivity() {
        return network.getCasa();
    }

    final void startUpdate() {
        // Without a Bluetooth gateway the update stops at an OK dialog with CancelClickListener;
        // needsUpdate is already set by then.
        if (networkModel != null && network.hasReadyUnit()) {
            needsUpdate = true;
            if (network.getGatewayManager().getBluetoothGateway() == null) {
                showDialog(R.string.msg_updateNeedsBluetooth, R.string.btn_ok, -1, false, new CancelClickListener(this));
                return;
            }
        }
        syncWithCloud();
    }

    private void requestKeyStoreSync() {
        getActivity().getCloudConnector().runAction(new ShowHideCallback(this));
    }

    final void showOkDialog(int message) {
        showDialog(message, R.string.btn_ok, -1, false, new DialogCloseListener2(this));
    }

    final void onFailed() {
        CasaLog.info(this + " failed");
        UiUtils.postDelayed(getActivity(), new FalseCallbackRunner(this), 400);
    }

    final void onKeyStoreSynced() {
        CasaLog.info(this + " keyStoreSynced");
        // Acts only while a dialog is open, so a repeated call after dismissal does not report
        // success again.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
            onSuccess();
        }
    }

    final void openConnection() {
        CasaLog.info(this + " openConnection");
        // needsUpdate is set only in startUpdate; without it, the connection step succeeds at
        // once.
        if (needsUpdate) {
            showDialog(R.string.msg_updatingChangesToNetwork, -1, R.string.btn_cancel, true, new DialogClickListener(this));
            network.connectGateway();
            UiUtils.postDelayed(getActivity(), new EndAnimationRunnable(this), 1);
        } else {
            onSuccess();
        }
    }

    /** roll back pending key store changes and report failure. */
    final void onCancelled() {
        // Rolls back only when a gateway update was pending and a key store exists.
        if (needsUpdate && networkModel != null)
            networkModel.rollback();
        onFailed();
    }

    private void onSuccess() {
        CasaLog.info(this + " success");
        UiUtils.postDelayed(getActivity(), new TrueCallbackRunner(this), 400);
    }

    private void showDialog(int title, int positive, int negative, boolean loading, DialogInterface.OnClickListener callback) {
        UiUtils.dismiss(dialog);
        UiUtils.dismissAllDialogs();
        // The callback goes to the positive button when one is given, otherwise to the negative
        // button, and -1 means no button. For example, openConnection passes -1 and Cancel, so
        // Cancel gets the listener.
        AlertDialog.Builder builder = UiUtils.createBuilder(getActivity(), -1, null, title, null, positive, positive != -1 ? callback : null, negative,
                negative != -1 && positive == -1 ? callback : null);
        if (loading) {
            builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_activity, null));
        }
        dialog = UiUtils.createDialog(getActivity(), "NetworkUpdater", builder, false);
    }

    private void syncWithCloud() {
        CasaLog.info(this + " syncWithCloud");
        if (gateway != null) {
            gateway.onResult(true);
        }
        if (networkModel != null) {
            // A pending gateway update uses the two-phase commit; otherwise the key store is saved
            // directly.
            if (needsUpdate)
                networkModel.commitPhaseOne(new ConnectionStateCallback(this));
            else
                networkModel.save();
        }
        // The dialog has no buttons, so it stays until a later step replaces or dismisses it.
        showDialog(R.string.msg_synchronizingNetworkWithCloud, -1, -1, true, null);
        UiUtils.postDelayed(getActivity(), new DelayedCloudRunnable(this), 1000);
    }

    public void start() {
        requestKeyStoreSync();
    }

    @Override
    public String toString() {
        return "NetworkUpdater(" + network.name() + "): ";
    }
}
