/*
 * Handles a tap on one network mode row. It reads the NetworkMode stored as the row's tag, closes
 * the mode page, and hands the mode to the network page.
 */
package veldenia.ambi.pages;

import android.view.View;

import veldenia.ambi.model.NetworkMode;
import veldenia.ambi.util.UiUtils;

class NetworkModeClickListener implements View.OnClickListener {
    final NetworkModePage page;

    NetworkModeClickListener(NetworkModePage page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        // The cast depends on NetworkModePage tagging each row with its NetworkMode before
        // attaching this listener.
        NetworkMode mode = (NetworkMode) view.getTag();
        UiUtils.closePage(this.page.getCasa(), this.page.getParentPopup(), this.page);
        this.page.networkMode.setNetworkMode(mode);
    }

}
