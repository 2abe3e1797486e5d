/*
 * Callback that receives raw bytes that arrived for a unit, tagged with their command type.
 */
package veldenia.ambi.gateway.bluetooth;

import veldenia.ambi.gateway.bluetooth.command.CommandType;
import veldenia.ambi.model.Unit;

public interface IncomingDataListener {
    void onData(Unit unit, CommandType commandType, byte[] bytes);
}
