package veldenia.ambi.pages;

import android.widget.Toast;

import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.regent.R;

/**
 * Result of unpairing the unit of a unit view. On the UI thread, a success removes the unit from
 * the network; a failure is reported.
 */
class ConnectionReadyCallback implements ResultListener, Runnable {
    final UnitView view;
    private boolean success;

    ConnectionReadyCallback(UnitView view) {
        this.view = view;
    }

    @Override
    public void onResult(boolean success) {
        this.success = success;
        view.getCasa().runOnUiThread(this);
    }

    @Override
    public void run() {
        if (!success)
            Toast.makeText(view.getCasa(), R.string.unpair_failure, Toast.LENGTH_SHORT).show();
        else if (view.m_unit != null)
            view.m_unit.detach();
    }
}
