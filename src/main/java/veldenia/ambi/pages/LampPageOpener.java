/*
 * Opens the lamp page for one luminaire after a result arrives. On success, and only while the
 * activity is alive, it looks up the unit by id in the network, chooses an anchor view and shows a
 * UnitPage popup in luminaire mode.
 */
package veldenia.ambi.pages;

import android.view.View;

import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.model.Network2;

class LampPageOpener implements ResultListener {
    final UnitView host;
    final Network2 network;
    final int luminaireId;
    final UnitGridPage page;
    final PopupFragment parent;

    LampPageOpener(UnitView host, Network2 network, int luminaireId, UnitGridPage page, PopupFragment parent) {
        this.host = host;
        this.network = network;
        this.luminaireId = luminaireId;
        this.page = page;
        this.parent = parent;
    }

    @Override
    public void onResult(boolean ok) {
        // A failed result or a finishing activity leaves m_unit unchanged and shows nothing.
        if (ok && !this.host.getCasa().isDestroyedOrFinishing()) {
            // m_unit is overwritten by the lookup even when that returns null, and in that case no
            // page opens.
            this.host.m_unit = this.network.findUnitById(this.luminaireId);
            if (this.host.m_unit != null) {
                // The anchor is tried in order: the host's root view, then the page's view for the
                // unit when a page was given, then a new detached View. This way showPage never
                // gets a null anchor.
                View anchor = this.host.m_rootView;
                if (anchor == null) {
                    anchor = this.page != null ? this.page.findViewForUnit(this.host.m_unit) : null;
                }
                if (anchor == null) {
                    anchor = new View(this.host.getCasa());
                }
                UnitPage unitPage = (UnitPage) this.host.getCasa().getUi().showPage("lampPage", UnitPage.class, true, false, this.parent, anchor, PopupFragment.createRect(400, 640));
                // init runs after showPage returns, so the page exists before it receives the unit
                // and its mode.
                unitPage.init(this.host.m_unit, UnitPageMode.UnitPageModeLuminaire, null);
            }
        }
    }

}
