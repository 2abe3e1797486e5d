/*
 * On a successful result, reloads the schedule's events and opens an event page for the schedule's
 * network and site; a failed result does nothing.
 */
package veldenia.ambi.pages;

import veldenia.regent.R;

import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.util.UiUtils;

class EventPageOpener implements ResultListener {
    final SchedulePage page;

    EventPageOpener(SchedulePage schedulePage) {
        page = schedulePage;
    }

    @Override // ResultListener
    public void onResult(boolean ok) {
        if (ok) {
            page.loadEvents();
            EventPage eventPage = (EventPage) page.getCasa().getUi().showPage("EventPage", EventPage.class, true, true, page.getParentPopup(), null, null);
            eventPage.init(page.network, page.site, UiUtils.getString(page.getCasa(), R.string.event_title), null);
            // Sets the scroll index to the event count, which is one past the last index of the
            // reloaded list.
            page.scrollIndex = page.events.size();
        }
    }
}
