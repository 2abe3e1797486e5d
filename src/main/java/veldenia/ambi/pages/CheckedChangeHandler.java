package veldenia.ambi.pages;

import android.view.View;
import android.widget.CompoundButton;

class CheckedChangeHandler implements CompoundButton.OnCheckedChangeListener {
    final EventPage owner;
    final View view;

    CheckedChangeHandler(final EventPage owner, final View view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
        // Forwards only when the switch differs from the event's presence override, so a
        // matching state never re-triggers onClick.
        if(state != this.owner.event.isOverridePresence()) {
            this.owner.onClick(this.view);
        }

    }
}
