package veldenia.ambi.pages;

import android.view.View;
import android.widget.CompoundButton;

class SwitchCheckListener implements CompoundButton.OnCheckedChangeListener
    {
        final ControlOptionsPage owner;
        final View view;

        SwitchCheckListener(ControlOptionsPage owner, View view)
        {
            this.owner = owner;
            this.view = view;
        }

        public void onCheckedChanged(CompoundButton button, boolean checked) {
            // Null options count as disabled. Only a change away from the current use-last-levels state
            // triggers onClick, so setting the switch to match does not toggle it again.
            if (((owner.controlOptions != null && owner.controlOptions.getUseLastLevels())) != checked)
            {
                owner.onClick(view);
            }
        }
    }
