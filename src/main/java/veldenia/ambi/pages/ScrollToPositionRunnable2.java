/*
 * Scrolls the schedule page's root view so the view tagged with the event at the given position
 * sits at the top.
 */
package veldenia.ambi.pages;

import android.view.View;

import veldenia.ambi.util.CasaLog;

class ScrollToPositionRunnable2 implements Runnable {
    final int position;

    private boolean posted;
    final SchedulePage page;

    ScrollToPositionRunnable2(SchedulePage schedulePage, int i) {
        page = schedulePage;
        position = i;
    }

    @Override
    public void run() {
        // The first run only re-posts this runnable to the UI thread and the second does the
        // scrolling, so one instance cannot be reused.
        if (!posted) {
            posted = true;
            page.getCasa().runOnUiThread(this);
        } else if (page.events != null && page.events.size() > position && position >= 0) {
            View viewWithTag = page.rootView.findViewWithTag(page.events.get(position));
            // No view carrying that event as its tag also leaves the scroll unchanged.
            if (viewWithTag != null) {
                page.rootView.scrollTo(0, viewWithTag.getTop());
                CasaLog.info(page + " moved to pos " + position + " view.top=" + viewWithTag.getTop());
            }
        }
    }
}
