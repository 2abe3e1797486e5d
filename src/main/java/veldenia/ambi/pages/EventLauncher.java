package veldenia.ambi.pages;

import android.view.View;

import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.SceneEvent;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

class EventLauncher implements ResultListener {
    final SchedulePage owner;
    final int index;
    final View view;

    EventLauncher(SchedulePage _owner, int _index, View _view) {
        owner = _owner;
        index = _index;
        view = _view;
    }

    @Override
    public void onResult(boolean shouldOpenPage) {

        // Nothing opens when the result is negative or the activity is going away.
        if (!shouldOpenPage) {
            return;
        }

        if (owner.getCasa().isDestroyedOrFinishing()) {
            return;
        }

        SceneEvent e = null;
        Network2 n = null;
        // With a network, the event is found by index in the current network and that network is
        // passed on. Otherwise the event comes from the view tag and n stays null.
        if (owner.network != null) {

            n = owner.getCasa().getDomain().getSelectedNetwork();

            if (n != null) {
                e = n.findEventById(index);
            }
        }
        else {
            e = (SceneEvent)view.getTag();
        }

        // The page opens even when no event was found, with e null.
        final EventPage eventpage = (EventPage) owner.getCasa().getUi().showPage("EventPage", EventPage.class,true, true, owner.getParentPopup(), null, null);
        eventpage.init(n, owner.site, UiUtils.getString(owner.getCasa(), R.string.event_title), e);


    }
}
