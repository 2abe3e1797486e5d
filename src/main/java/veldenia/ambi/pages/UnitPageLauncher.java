/*
 * When ready, opens a unit page in switch mode for the unit that matches the device id of the
 * tapped view's tagged unit.
 */
package veldenia.ambi.pages;

import android.view.View;

import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.model.Unit;

class UnitPageLauncher implements ResultListener {

    final SwitchListPage owner;
    final View view;

    UnitPageLauncher(SwitchListPage _owner, View _view) {
        owner = _owner;
        view = _view;
    }

    @Override
    public void onResult(boolean ready) {

        if (!ready) return;

        // The tagged unit is used only for its device id. The current unit is looked up in the
        // network, and if none is found no page opens.
        final Unit unit = owner.network.findUnitById(((Unit) view.getTag()).getDeviceId());

        if (unit == null) return;

        final UnitPage page = (UnitPage)owner.getCasa().getUi().showPage("UnitPage", UnitPage.class, true, true, owner.getParentPopup(), null, null);
        page.init(unit, UnitPageMode.UnitPageModeSwitch, null);

    }
}
