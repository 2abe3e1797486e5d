/*
 * Callback run by Packet.deliver with received bytes, or by Packet.expire with nulls.
 */
package veldenia.ambi.gateway.bluetooth.auth;

import veldenia.ambi.model.Unit;
import veldenia.ambi.util.DataReader;

public interface PacketHandler {
    boolean handle( Unit unit, Packet packet, DataReader reader );
}
