/*
 * Dialog handler that claims the next configuration generation for the conflict checker's network
 * and registers a UI-refresh listener for its later state changes; a missing connection fails the
 * check.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;

import veldenia.ambi.gateway.bluetooth.NetworkConfiguration;

class NewGatewayClickListener implements DialogInterface.OnClickListener {
    final ConflictChecker owner;

    NewGatewayClickListener(ConflictChecker conflictChecker) {
        owner = conflictChecker;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        NetworkConfiguration connection = owner.getConnection();
        if (connection == null) {
            owner.fail();
            return;
        }
        // Takes the higher of the local and connection generations plus one, e.g. local 3 and max
        // 5 give 6.
        owner.network.setGeneration(Math.max(owner.network.getGeneration(), connection.getMaxGeneration()) + 1);
        owner.network.addStateListener(new UiRefreshListener(this));
    }
}
