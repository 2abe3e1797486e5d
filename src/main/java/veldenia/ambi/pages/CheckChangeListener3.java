/*
 * Forwards a compound button's checked change to the owning EventPage's click handler, but only
 * when the new checked state differs from the page event's enabled flag.
 */
package veldenia.ambi.pages;

import android.view.View;
import android.widget.CompoundButton;

class CheckChangeListener3 implements CompoundButton.OnCheckedChangeListener {
    
    final EventPage owner;
    final View view;
    
    CheckChangeListener3(EventPage owner, View view) {
        this.owner = owner;
        this.view = view;
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked != owner.event.isEnabled()) {
            owner.onClick(view);
        }
    }
}
