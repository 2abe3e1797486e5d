/*
 * Handles a SchedulePage result: success switches the page into editing and refreshes its toolbar,
 * and failure changes nothing.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;

class ReadyCallback implements ResultListener {
    final SchedulePage page;

    ReadyCallback(SchedulePage page) {
        this.page = page;
    }

    @Override
    public void onResult(boolean success) {
        if(success) {
            this.page.editing = true;
            this.page.updateToolbar();
        }

    }
}
