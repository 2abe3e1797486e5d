/*
 * Finishes a configuration write. It first sets the owner ready to sync, on success may commit the
 * pending key store, and finally calls onConnectionOpened on the gateway whatever the outcome.
 */
package veldenia.ambi.gateway.bluetooth;

import veldenia.ambi.model.KeyStore;

class ConfigUpdateCallback implements ResultListener {

    final NetworkConfiguration owner;
    final NetworkConfiguration.Entry request;
    final BluetoothGateway done;

    ConfigUpdateCallback(final NetworkConfiguration owner, final NetworkConfiguration.Entry request, final BluetoothGateway done) {
        this.owner = owner;
        this.request = request;
        this.done = done;
    }

    @Override
    public void onResult(boolean success) {
        owner.setReadyToSync(true);
        if (success) {
            final KeyStore keyStore = owner.network.getKeyStorePending();
            // Commits phase three only when the entry's type is the general group combined with
            // the key-store subtype and its revision equals the pending store's revision.
            if (keyStore != null && request.type == (ConfigTypeGroup.ConfigTypeGeneral.getValue() | ConfigSubType.ConfigTypeGeneralKeyStore.getValue())
                    && keyStore.getRevision() == request.revision) {
                keyStore.commitPhaseThree();
            }
        }
        done.onConnectionOpened();
    }
}
