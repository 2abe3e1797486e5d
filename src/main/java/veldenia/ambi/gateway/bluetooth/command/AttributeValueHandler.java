/*
 * Stores the reply to a parameter query on the unit. Non-null data is decoded by the Parameter
 * itself, while null data sets an empty string for that parameter.
 */
package veldenia.ambi.gateway.bluetooth.command;

import veldenia.ambi.gateway.bluetooth.IncomingDataListener;
import veldenia.ambi.model.Parameter;
import veldenia.ambi.model.Unit;

class AttributeValueHandler implements IncomingDataListener {

    final CommandGateway gateway;
    final Parameter setting;

    AttributeValueHandler(CommandGateway commandGateway, Parameter parameter) {
        gateway = commandGateway;
        setting = parameter;
    }

    @Override
    public void onData(Unit unit, CommandType commandType, byte[] data) {
        if (data != null) {
            unit.setParameter(setting.decode(data), setting);
        } else {
            unit.setParameter("", setting);
        }
    }
}
