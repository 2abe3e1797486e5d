/*
 * Runs once removal is confirmed and the activity is not finishing. It reloads the schedule page's
 * events and, if a network is selected, removes the event's row.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.SceneEvent;

class RemoveUnitCallback implements ResultListener {

    final SchedulePage owner;
    final int eventId;
    final SceneEvent event;

    RemoveUnitCallback(SchedulePage _owner, int _eventId, SceneEvent _event) {
        owner = _owner;
        eventId = _eventId;
        event = _event;
    }

    @Override
    public void onResult(boolean shouldRemove) {

        // A false result, or an activity being destroyed, leaves the page unchanged.
        if (!shouldRemove || owner.getCasa().isDestroyedOrFinishing()) return;

        owner.loadEvents();
        Network2 n = owner.getCasa().getDomain().getSelectedNetwork();

        if (n == null) {
            return;
        }

        owner.removeEventRow(eventId);

        // In editing mode the event is only dropped from the page's local list. Otherwise it is
        // looked up by id in the network, falling back to the stored event, and sent to
        // updateEvent with true. The page list is then replaced by the network's list, and the
        // page leaves navigation when that list is empty.
        if (owner.editing) {
            owner.events.remove(event);
        }
        else {
            SceneEvent e = n.findEventById(eventId);

            if (e == null) e = event;
            n.updateEvent(e, true);

            owner.events = n.getEventList();

            if (owner.events.size() == 0)
                owner.removeFromNavigation();
        }
    }
}
