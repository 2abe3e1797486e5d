/*
 * Scrolls a grid to a position with a pixel offset from the top, then makes the grid visible and
 * asks the adapter to update its views.
 */
package veldenia.ambi.pages;

import android.view.View;
import android.widget.GridView;

import veldenia.ambi.util.CasaLog;

class ScrollToPositionTask implements Runnable {

    final UnitGridAdapter owner;
    final int position;
    final int offset;
    final GridView grid;

    private boolean started;

    ScrollToPositionTask(UnitGridAdapter _owner, int _position, int _offset, GridView _grid) {
        owner = _owner;
        position = _position;
        offset = _offset;
        grid = _grid;
    }

    @Override
    public void run() {
        // The first run only marks the task started and posts itself through the activity's
        // runOnUiThread. The scroll happens on the second run, and any later run scrolls again.
        if (!started) {
            started = true;
            owner.owner.getCasa().runOnUiThread(this);
            return;
        }

        CasaLog.info(this + " scroll to " + position + " offset=" + offset);

        // A duration of 0 makes the scroll immediate before the grid is shown.
        grid.smoothScrollToPositionFromTop(position, offset, 0);
        grid.setVisibility(View.VISIBLE);
        owner.updateViews();
    }

}
