/*
 * Click handler for views tagged with a Network2. If the predicate accepts that network, the grid
 * page closes and the page starts observing the admin role for it. Null views, untagged views and
 * rejected networks are ignored.
 */
package veldenia.ambi.pages;

import android.view.View;

import veldenia.ambi.model.Network2;
import veldenia.ambi.util.UiUtils;

class TaggedClickListener implements View.OnClickListener {
    final UnitGridPage page;
    final NetworkPredicate selector;

    TaggedClickListener(UnitGridPage unitGridPage, NetworkPredicate networkPredicate) {
        this.page = unitGridPage;
        this.selector = networkPredicate;
    }

    @Override
    public void onClick(View view) {
        if (view != null && (view.getTag() instanceof Network2)) {
            Network2 network = (Network2) view.getTag();
            if (this.selector.accepts(network)) {
                UiUtils.closePage(this.page.getCasa(), this.page.getParentPopup(), this.page);
                this.page.observeAdminRole(network);
            }
        }
    }
}
