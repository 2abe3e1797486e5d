package veldenia.ambi.pages;

import android.view.View;
import android.widget.CompoundButton;

class ToggleRowListener implements CompoundButton.OnCheckedChangeListener
{
    final UnitPage page;
    final View rowView;

    ToggleRowListener(UnitPage page, View rowView)
    {
        this.page = page;
        this.rowView = rowView;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
    {
        // Forwards to the row click only when the new switch state differs from the unit's stored
        // push-button toggle state, which the switch shows as checked while toggling is enabled.
        if (page.unit.isPushButtonToggleDisabled() == checked)
        {
            page.onClick(rowView);
        }
    }
}
