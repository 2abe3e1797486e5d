package veldenia.ambi.connection.local;

import veldenia.ambi.connection.ConnectionBase;
import veldenia.ambi.model.Network2;

/**
 * The gateway of a network run on this device: level, colour and scene changes go straight to the
 * network's units, as ConnectionBase applies them, and it is always online.
 */
public class LocalGateway extends ConnectionBase {

    public LocalGateway(Network2 network) {
        super(network);
    }

    @Override
    public void onAuthenticate() {
    }

    @Override
    public void connect() {
    }

    @Override
    public void reset() {
    }

    @Override
    public void onDisconnect() {
    }

    @Override
    public void onReset() {
    }

    @Override
    public boolean isOnline() {
        return true;
    }
}
