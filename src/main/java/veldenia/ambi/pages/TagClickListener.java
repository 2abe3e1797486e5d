/*
 * A click handler for network type choices: it reads the NetworkType from the clicked view's tag,
 * dismisses the owner page, then hands the type to the owner's selector.
 */
package veldenia.ambi.pages;

import android.view.View;
import veldenia.ambi.model.NetworkType;
import veldenia.ambi.util.UiUtils;

class TagClickListener implements View.OnClickListener {
    final NetworkTypePage owner;

    TagClickListener(NetworkTypePage owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        NetworkType type = (NetworkType) v.getTag();
        UiUtils.dismissPage(owner.getCasa(), owner.getParentPopup(), owner);
        owner.selector.setNetworkType(type);
    }
}
