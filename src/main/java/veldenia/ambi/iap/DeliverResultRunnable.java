/*
 * Delivers an inventory query's result and inventory, which is null on failure, to the listener of
 * the QueryInventoryRunnable that posted it, running on that runnable's handler thread.
 */
package veldenia.ambi.iap;

class DeliverResultRunnable implements Runnable {

    DeliverResultRunnable(QueryInventoryRunnable queryInventoryRunnable, IapResult response, Inventory inventory) {
        this.query = queryInventoryRunnable;
        this.response = response;
        this.inventory = inventory;
    }

    final QueryInventoryRunnable query;
    final IapResult response;
    final Inventory inventory;

    @Override
    public void run() {
        query.listener.onQueryInventoryFinished(response, inventory);
    }
}
