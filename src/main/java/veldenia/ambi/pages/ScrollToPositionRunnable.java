/*
 * Scrolls the gallery grid so that the photo holder at a given position sits at the top of the
 * view.
 */
package veldenia.ambi.pages;

import android.view.View;

import veldenia.ambi.util.CasaLog;

class ScrollToPositionRunnable implements Runnable {
    private boolean posted;
    final GalleryPage page;
    final int position;

    ScrollToPositionRunnable(GalleryPage page, int position) {
        this.page = page;
        this.position = position;
    }

    @Override
    public void run() {
        // The first run only re-posts this runnable onto the UI thread.
        if (!posted) {
            this.posted = true;
            page.getActivity().runOnUiThread(this);
            return;
        }
        // If the grid root is missing, nothing scrolls.
        if (page.gridRoot != null) {
            PhotoView photoView;
            // The position indexes host.holders, which holds the holders in the order getView last
            // registered them. A position outside 0 to size-1 does nothing.
            if (position >= 0 && position < page.holders.size()) {
                photoView = (PhotoView) page.holders.get(position);
            } else {
                photoView = null;
            }
            if (photoView != null) {
                View container = photoView.getContainer();
                // Scrolls to the container's top in the grid's coordinates. For example, a
                // container whose top is 480 scrolls the grid to y = 480.
                page.gridRoot.scrollTo(0, container.getTop());
                CasaLog.info(this.page + " moved to pos " + position + " view.top=" + container.getTop());
            }
        }
    }

}
