package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.SceneEvent;

class RemoveUnitCallback implements ResultListener {

    final SchedulePage owner;
    final int index;
    final SceneEvent unit;

    RemoveUnitCallback(SchedulePage _owner, int _index, SceneEvent _unit) {
        owner = _owner;
        index = _index;
        unit = _unit;
    }

    @Override
    public void onResult(boolean shouldRemove) {

        // Stops if removal was declined or the activity is going away.
        if (!shouldRemove || owner.getCasa().isDestroyedOrFinishing()) return;

        owner.loadEvents();
        Network2 n = owner.getCasa().getDomain().getSelectedNetwork();

        if (n == null) {
            return;
        }

        // In edit mode only the page's own list drops the event. Otherwise the network is updated
        // and the list is reloaded from it.
        owner.removeEventRow(index);

        if (owner.editing) {
            owner.events.remove(unit);
        }
        else {
            SceneEvent e = n.findEventById(index);

            // Falls back to the passed event when lookup by id finds nothing.
            if (e == null) e = unit;
            n.updateEvent(e, true);

            owner.events = n.getEventList();

            // The page leaves navigation once no events remain.
            if (owner.events.size() == 0)
                owner.removeFromNavigation();
        }
    }
}
