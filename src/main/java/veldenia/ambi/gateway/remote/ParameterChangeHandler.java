/*
 * Routes a parameter-change telegram to the owning network's gateway manager. The unit comes from
 * the payload's unit id and the parameter from its tag, and an unknown unit or tag drops the
 * telegram. Only which parameter changed is passed on; no value is read here.
 */
package veldenia.ambi.gateway.remote;

import veldenia.ambi.model.Parameter;
import veldenia.ambi.model.Unit;

class ParameterChangeHandler implements BackendGateway.CommandHandler {
    final BackendGateway gateway;

    ParameterChangeHandler(BackendGateway gateway) {
        this.gateway = gateway;
    }

    @Override
    public void handle(Telegram telegram) {
        Unit unit = telegram.getUnit(this.gateway.model);

        if (unit != null) {
            int tag = telegram.getPayload().optInt("tag");
            Parameter hash = unit.getFixture().findParameterByTag(tag);

            if (hash != null) {
                unit.getOwner().getGatewayManager().onUnitUpdate(hash, unit);
            }
        }
    }
}
