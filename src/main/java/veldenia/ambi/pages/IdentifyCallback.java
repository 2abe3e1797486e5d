/*
 * When an input change is reported, leaves the switch list's config mode and shows the sync
 * feedback view, then opens the unit page only if both unit and input type are present.
 */
package veldenia.ambi.pages;

import android.view.View;

import veldenia.ambi.gateway.bluetooth.InputChangeListener;
import veldenia.ambi.gateway.bluetooth.InputType;
import veldenia.ambi.model.Unit;
import veldenia.ambi.util.CasaLog;

class IdentifyCallback implements InputChangeListener {
    final SwitchListPage page;

    IdentifyCallback(SwitchListPage switchListPage) {
        page = switchListPage;
    }

    @Override // veldenia.ambi.gateway.bluetooth.InputChangeListener
    public void onInputChanged(final Unit unit, final InputType inputType) {
        // Config mode is cleared and the feedback shown even when either argument is null.
        page.configMode = false;
        page.getCasa().getUi().getSyncFeedback().setVisibility(View.VISIBLE);
        if (unit != null && inputType != null) {
            CasaLog.info(this + "identify " + unit + " type=" + inputType);
            page.openUnitPage(inputType, unit);
        }
    }
}
