/*
 * Stores the first loaded item as the page unit's linked unit. An empty or null list clears the
 * link, and any other items are ignored.
 */
package veldenia.ambi.pages;

import java.util.List;

import veldenia.ambi.model.ActionTarget;
import veldenia.ambi.model.Unit;

class SelectionResultListener implements ItemListCallback {

    final UnitPage page;

    SelectionResultListener(UnitPage page) {
        this.page = page;
    }

    @Override
    public void onItemsLoaded(List<? extends ActionTarget> items) {
        if (items != null && items.size() > 0)
            page.unit.setLinkedUnit((Unit) items.get(0));
        else
            page.unit.setLinkedUnit((Unit) null);
    }
}
