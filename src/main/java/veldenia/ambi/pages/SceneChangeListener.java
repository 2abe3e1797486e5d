/*
 * Takes a chosen time back into an event page, storing it as the event's start time, marking the
 * page changed, refreshing the subtitle text and updating the done button. A null time changes
 * nothing.
 */
package veldenia.ambi.pages;

import veldenia.ambi.model.ScheduleTime;

class SceneChangeListener implements ModelCallback {
    final EventPage owner;

    SceneChangeListener(EventPage owner) {
        this.owner = owner;
    }

    @Override
    public void onModel(ScheduleTime targetTime) {
        if (targetTime != null) {
            this.owner.event.setStartTime(targetTime);
            this.owner.changed = true;
            this.owner.turnsOnSubtitle.setText(this.owner.describeTime(targetTime, false));
            this.owner.updateDoneButton();
        }
    }
}
