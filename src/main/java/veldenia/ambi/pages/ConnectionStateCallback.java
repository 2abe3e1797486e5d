/*
 * Forwards the end of a result-reporting operation to NetworkUpdater.onKeyStoreSynced, ignoring
 * the success flag, so success and failure take the same path.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;

class ConnectionStateCallback implements ResultListener
    {
        final NetworkUpdater owner;

        ConnectionStateCallback(NetworkUpdater owner)
        {
            this.owner = owner;
        }

        public void onResult(boolean success)
        {
            owner.onKeyStoreSynced();
        }
    }
