/*
 * Refreshes the state of the cell groups held by a UnitGridAdapter's item views. The first run
 * only posts itself to the UI thread. Later runs clear the adapter's loadScheduled flag, check
 * whether any already shown item still has an on-screen rectangle, and pass the result to
 * UiUtils.updateGroupState for each distinct parent group.
 */
package veldenia.ambi.pages;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import veldenia.ambi.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

class VisibilityUpdater implements Runnable {
    /**
     * Stays true after the first run, so every later run does the work directly on the thread that
     * calls it.
     */
    private boolean scheduled;
    final UnitGridAdapter host;

    VisibilityUpdater(UnitGridAdapter host) {
        this.host = host;
    }

    @Override
    public void run() {
        boolean nothingVisible = true;
        // the first call only moves the work to the UI thread
        if(!this.scheduled) {
            this.scheduled = true;
            this.host.owner.getCasa().runOnUiThread(this);
        } else {
            this.host.loadScheduled = false;
            List<ViewGroup> parents = new ArrayList<>();
            for (UnitView unitView : this.host.itemViews) {
                if (unitView.isWasShown()) {
                    View view = unitView.getRootView();
                    // getGlobalVisibleRect returns false when no part of the view is on screen;
                    // one visible shown item is enough to set nothingVisible to false.
                    if (view != null && view.getGlobalVisibleRect(new Rect())) {
                        nothingVisible = false;
                    }
                }
                // Groups are gathered from every unit view, shown or not.
                for (ViewGroup group : unitView.getChildsCells()) {
                    // A group shared by several unit views is updated only once.
                    if (!parents.contains(group)) {
                        parents.add(group);
                    }
                }
            }
            for (ViewGroup group : parents) {
                UiUtils.updateGroupState(group, nothingVisible, nothingVisible);
            }
        }
    }
}
