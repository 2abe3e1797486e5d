/*
 * On success, opens HueGatewayPage over the nearby-devices page, anchored on the item's root view
 * and the stored bounds, and sets it up with the item's gateway and the page's network; a failed
 * result does nothing.
 */
package veldenia.ambi.pages;

import android.graphics.Rect;

import veldenia.ambi.gateway.bluetooth.ResultListener;

class HueGatewayOpener implements ResultListener {
    final NearbyDevicesPage page;
    final LampViewHolder item;
    final Rect bounds;

    HueGatewayOpener(NearbyDevicesPage nearbyDevicesPage, LampViewHolder lampViewHolder, Rect rect) {
        this.page = nearbyDevicesPage;
        this.item = lampViewHolder;
        this.bounds = rect;
    }

    @Override
    public void onResult(boolean success) {
        if (success) {
            ((HueGatewayPage) this.page.getCasa().getUi().showPage("HueGatewayPage", HueGatewayPage.class, true, true, this.page, this.item.getRoot(), this.bounds)).setup(this.item.getGateway(), this.page.network);
        }
    }
}
