/*
 * Runs in two passes. The first call only marks itself started and posts itself to the UI thread.
 * The second measures the first list item's height once, caches it in owner.itemHeight and sets
 * the list height from it.
 */
package veldenia.ambi.pages;

import veldenia.ambi.util.CasaLog;

class ItemHeightMeasurer implements Runnable {
    private boolean started;
    final DevicesAdapter owner;

    ItemHeightMeasurer(DevicesAdapter tracker) {
        owner = tracker;
    }

    @Override
    public void run() {
        if (started) {
            if (owner.itemHeight == 0) {
                owner.itemHeight = owner.page.measureFirstItemHeight(owner.page.devicesList);
                CasaLog.info(this + " itemH " + owner.itemHeight);
            }

            owner.page.setListHeight(owner.page.devicesList, owner.itemHeight);

        } else {
            started = true;
            owner.page.getActivity().runOnUiThread(this);
        }
    }
}
