/*
 * When a search reports success, opens the pairing page for the stored network beside the owner
 * page, reusing its anchor view and rectangle, and hands the owner page to it; a false result does
 * nothing.
 */
package veldenia.ambi.pages;

import android.graphics.Rect;
import android.view.View;

import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.model.Network2;
import veldenia.ambi.util.CasaLog;

class FoundPageListener implements ResultListener {
    final AdminRoleClickListener owner;
    final Network2 network;

    FoundPageListener(AdminRoleClickListener owner, Network2 n) {
        this.owner = owner;
        this.network = n;
    }
    @Override
    public void onResult(boolean found) {
        if (found) {
            CasaLog.info("XXXX changing foundpage");
            // A popup owner places the new page in its child; otherwise it goes into the owner's
            // parent popup.
            PopupFragment container = owner.page.isPopup()
                    ? owner.page.getChild()
                    : owner.page.getParentPopup();

            View anchor = owner.page.getAnchorView();
            Rect anchorRect = owner.page.getAnchorRect();
            PairingPage pp = (PairingPage)owner.page.getCasa().getUi().showPage("PairingPage", PairingPage.class, true, true, container, anchor, anchorRect);
            pp.setNetwork(
                    network,
                    owner.page
            );
        }
    }
}
