/*
 * On a positive result, looks up the unit in the view's tag again by device id in the owner's
 * network. If the unit is found and has controls, it opens a UnitPage for it in sensor mode.
 */
package veldenia.ambi.pages;

import android.view.View;

import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.model.Unit;

// Listener for opening the UnitPage of the sensor shown by the given view
class SensorUnitOpener implements ResultListener {

    final SensorListPage owner;
    final View view;

    SensorUnitOpener(SensorListPage owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void onResult(boolean resume) {
        if (resume) {
            // If the lookup finds no unit, no page opens.
            Unit unit = owner.network.findUnitById(((Unit)view.getTag()).getDeviceId());
            if (unit != null && unit.hasControls()) {
                UnitPage up = (UnitPage) owner.getCasa().getUi().showPage(
                        "UnitPage", UnitPage.class, true,  true, owner.getParentPopup(), null, null);
                up.init(unit, UnitPageMode.UnitPageModeSensor, null);
            }
        }
    }
}
