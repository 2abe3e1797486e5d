/*
 * Forwards the reply to an identify-input query to an InputChangeListener. A missing unit or data
 * is reported as onInputChanged(null, null). Otherwise the data is logged in hex and its first
 * byte is converted to an InputType.
 */
package veldenia.ambi.gateway.bluetooth.command;

import veldenia.ambi.gateway.bluetooth.IncomingDataListener;
import veldenia.ambi.gateway.bluetooth.InputChangeListener;
import veldenia.ambi.gateway.bluetooth.InputType;
import veldenia.ambi.model.Unit;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

class IdentifyHandler implements IncomingDataListener {

    final CommandGateway gateway;
    final InputChangeListener callback;

    IdentifyHandler(CommandGateway commandGateway, InputChangeListener changeListener) {
        gateway = commandGateway;
        callback = changeListener;
    }

    @Override
    public void onData(Unit unit, CommandType commandType, byte[] data) {
        if (unit == null || data == null) {
            if (callback != null) {
                callback.onInputChanged(null, null);
            }
            return;
        }
        CasaLog.info("" + this + "identify " + unit + " data=" + UiUtils.toHex(data));
        if (callback != null) {
            callback.onInputChanged(unit, InputType.fromByte(data[0]));
        }
    }
}
