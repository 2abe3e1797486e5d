package veldenia.ambi.pages;

import android.widget.AbsListView;

/**
 * Locks the scrolling of the page's active item while the group grid scrolls, so a long press on
 * the item does not also move it.
 */
class ScrollCallback implements AbsListView.OnScrollListener {
    final UnitGridPage page;

    ScrollCallback(UnitGridPage page) {
        this.page = page;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (page.activeItem != null)
            page.activeItem.setScrollLocked(scrollState != SCROLL_STATE_IDLE);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
}
