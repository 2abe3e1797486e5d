/*
 * Click handler for network rows. The clicked view's tag must be a Network2 that the validator
 * accepts. Only then is the popup dismissed and pairing started for the stored gateway with that
 * network. Other tags and rejected networks are ignored.
 */
package veldenia.ambi.pages;

import android.view.View;

import veldenia.ambi.model.Network2;
import veldenia.ambi.util.UiUtils;

class TaggedItemClickListener implements View.OnClickListener
{

    final NearbyDevicesPage page;
    final NetworkPredicate validator;
    final veldenia.ambi.connection.GatewayInfo item;
    final DeviceCell callback;
    final boolean keepOpen;

    TaggedItemClickListener(NearbyDevicesPage nearbyDevicesPage, NetworkPredicate networkPredicate, veldenia.ambi.connection.GatewayInfo gatewayInfo, DeviceCell deviceCell, boolean keepOpen)
    {
        super();
        this.page = nearbyDevicesPage;
        this.validator = networkPredicate;
        this.item = gatewayInfo;
        this.callback = deviceCell;
        this.keepOpen = keepOpen;
    }

    @Override
    public void onClick(View v)
    {
        if (v.getTag() instanceof veldenia.ambi.model.Network2) {
            if (validator.accepts((Network2) v.getTag())) {
                // The popup is dismissed before performPair runs.
                UiUtils.dismissPopup(page.getCasa(), page.getParentPopup(), page);

                Network2 network = (Network2) v.getTag();
                // keepOpen and the cell callback are passed through to performPair unchanged.
                page.performPair(item, callback, network, keepOpen);
            }
        }
    }
}
