package veldenia.ambi.pages;

import android.view.View;

import veldenia.ambi.gateway.bluetooth.ResultListener;

/**
 * Login result for a network whose row was tapped. After a successful login the tap goes on as
 * for a loaded network; a failed login leaves the list as it is.
 */
class NetworkPickerCallback implements ResultListener, Runnable {
    final NetworkListPage page;
    final View row;

    NetworkPickerCallback(NetworkListPage page, View row) {
        this.page = page;
        this.row = row;
    }

    @Override
    public void onResult(boolean success) {
        if (success)
            page.getCasa().runOnUiThread(this);
    }

    @Override
    public void run() {
        page.dispatchClick(row);
    }
}
