package veldenia.ambi.pages;

import veldenia.ambi.model.DateType;
import veldenia.ambi.model.ScheduleTime;

/**
 * Takes the end time picked on the time page. An "after" time is kept as the event's duration in
 * minutes and leaves the event without an end time.
 */
class EndTimeListener implements ModelCallback {
    final EventPage owner;

    EndTimeListener(EventPage owner) {
        this.owner = owner;
    }

    @Override
    public void onModel(ScheduleTime targetTime) {
        if (targetTime != null) {
            if (targetTime.getDateType() == DateType.DateTypeAfter) {
                this.owner.event.setEndTime(null);
                this.owner.event.setDuration(targetTime.getOffset2());
            } else {
                this.owner.event.setEndTime(targetTime);
                this.owner.event.setDuration(0);
            }
            this.owner.changed = true;
            this.owner.turnsOffSubtitle.setText(this.owner.describeTime(this.owner.event.getEndTime(), true));
            this.owner.updateDoneButton();
        }
    }
}
