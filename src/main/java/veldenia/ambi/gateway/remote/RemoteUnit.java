/*
 * Device placeholder that RemoteFrontend.connect attaches to each unit; it always reports itself
 * as neither synchronized nor active.
 */
package veldenia.ambi.gateway.remote;

import veldenia.ambi.connection.GatewayBase;
import veldenia.ambi.model.Unit;

public class RemoteUnit extends GatewayBase {
    public RemoteUnit(Unit owner) {
        super(owner);
    }

    @Override
    public boolean isSynchronized() {
        return false;
    }

    @Override
    public boolean isActive() {
        return false;
    }
}
