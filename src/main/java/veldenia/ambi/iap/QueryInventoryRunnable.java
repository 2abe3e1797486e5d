/*
 * Runs a BillingHelper inventory query and hands the result and inventory to the listener on the
 * handler's thread through DeliverResultRunnable.
 */
package veldenia.ambi.iap;

import android.os.Handler;

import java.util.List;

class QueryInventoryRunnable implements Runnable {

    QueryInventoryRunnable(BillingHelper iap, boolean querySkuDetails, List moreSkus, BillingHelper.QueryInventoryListener listener, Handler handler) {
        this.iap = iap;
        this.querySkuDetails = querySkuDetails;
        this.skus = moreSkus;
        this.listener = listener;
        this.handler = handler;
    }

    final BillingHelper iap;
    final boolean querySkuDetails;
    final List skus;
    final BillingHelper.QueryInventoryListener listener;
    final Handler handler;

    @Override
    public void run() {
        Inventory inv = null;
        // Starts as a success result with code 0; an IapResponseException replaces it with its own
        // result and leaves inv null.
        IapResult result = new IapResult(0, "Inventory refresh successful.");
        try {
            inv = iap.queryInventory(querySkuDetails, skus);
        } catch (IapResponseException ex) {
            result = ex.getResponse();
        }

        // Reached after success or an IapResponseException, ending the helper's asynchronous
        // operation before delivery.
        iap.flagEndAsync();

        // Only deliver if not disposed
        if (iap.disposed == false && listener != null)
            handler.post(new DeliverResultRunnable(this, result, inv));
    }
}
