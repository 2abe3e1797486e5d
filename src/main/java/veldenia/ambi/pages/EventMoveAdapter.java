/*
 * Connects the shared drag-reorder handling to a SchedulePage by giving it the page's activity,
 * the drag handle id, the event container and the page's own event list.
 */
package veldenia.ambi.pages;

import android.widget.LinearLayout;

import veldenia.ambi.model.ActionTarget;
import veldenia.ambi.ui.Casa;
import veldenia.regent.R;

import java.util.List;

class EventMoveAdapter extends DragReorderHandler {
    final SchedulePage activity;

    EventMoveAdapter(SchedulePage activity) {
        this.activity = activity;
    }

    @Override
    public Casa getActivity() {
        return activity.getCasa();
    }

    @Override
    public int getDragHandleId() {
        return R.id.event_move;
    }

    @Override
    public LinearLayout getContainerLayout() {
        return activity.eventContainer;
    }

    @Override
    public List<? extends ActionTarget> getItems() {
        // Returns the page's live list rather than a copy, so any reordering done through it
        // changes the page's events directly.
        return activity.events;
    }

    @Override
    public void setItems(List<? extends ActionTarget> events) {
    }
}
