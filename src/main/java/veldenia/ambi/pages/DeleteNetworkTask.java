/*
 * Shows a short failure toast for any result other than ResultOk, then removes the network's view
 * from the fragment in either case.
 */
package veldenia.ambi.pages;

import android.widget.Toast;

import veldenia.ambi.gateway.cloud.Result;
import veldenia.regent.R;

class DeleteNetworkTask implements Runnable {
    final CloudViewCallback owner;
    final Result result;

    DeleteNetworkTask(CloudViewCallback owner, Result result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        if (result != Result.ResultOk) {
            Toast.makeText(owner.fragment.getCasa(), R.string.msg_failedToDeleteNetwork, Toast.LENGTH_SHORT).show();
        }
        owner.fragment.removeNetwork(owner.view);
    }
}
