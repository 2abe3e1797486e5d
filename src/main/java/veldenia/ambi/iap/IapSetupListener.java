package veldenia.ambi.iap;

import veldenia.ambi.util.CasaLog;

/**
 * Once billing is set up, reads the owned products; owning the app's product authorizes unlimited
 * access. When billing cannot be set up, the helper is released so the next start tries again.
 */
class IapSetupListener implements BillingHelper.SetupListener, BillingHelper.QueryInventoryListener {

    IapSetupListener(Iap iap) {
        this.iap = iap;
    }

    final Iap iap;

    @Override
    public void onSetupFinished(IapResult result) {
        CasaLog.info("billing setup " + result);
        BillingHelper billing = this.iap.billing;
        if (!result.isSuccess() || billing == null) {
            this.iap.disposeBilling();
            return;
        }
        billing.queryInventoryAsync(false, null, this);
    }

    @Override
    public void onQueryInventoryFinished(IapResult result, Inventory inventory) {
        CasaLog.info("billing inventory " + result);
        // The inventory is null when the query failed.
        if (inventory != null && inventory.hasPurchase(this.iap.getProductId()))
            this.iap.domain.authorizeUnlimitedAccess();
    }
}
