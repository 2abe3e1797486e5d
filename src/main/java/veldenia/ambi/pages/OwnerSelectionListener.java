/*
 * Applies the first loaded item, cast to a transmit power option, to the owning setup page's
 * beacon and marks the page changed; an empty list changes nothing.
 */
package veldenia.ambi.pages;

import java.util.List;

import veldenia.ambi.model.ActionTarget;

class OwnerSelectionListener implements ItemListCallback {
    
    final BeaconSetupPage owner;
    
    OwnerSelectionListener(BeaconSetupPage owner) {
        this.owner = owner;
    }
    
    @Override
    public void onItemsLoaded(List<? extends ActionTarget> items) {
        if (items.size() > 0) {
            BeaconSetupPage.TxPowerOption option = (BeaconSetupPage.TxPowerOption) items.get(0);
            owner.beacon.setTxPower(option.txPower);
            owner.changed = true;
        }
    }
}
