/*
 * Keeps a switch in step with a boolean action parameter: on a change it compares the new state
 * with the parameter's value on the owner's action and forwards a click on the stored view only
 * when they differ.
 */
package veldenia.ambi.pages;

import android.view.View;
import android.widget.CompoundButton;

class CheckedSyncListener implements CompoundButton.OnCheckedChangeListener {
    final ControlListener owner;
    final veldenia.ambi.model.ActionParameter model;
    final View view;

    CheckedSyncListener(final ControlListener owner, final veldenia.ambi.model.ActionParameter parameter, final View tag) {
        this.owner = owner;
        this.model = parameter;
        this.view = tag;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
        // Unboxing assumes the parameter holds a non-null Boolean; an equal state, such as when
        // the switch is set to mirror the model, forwards nothing.
        if(((Boolean) this.owner.action.getParameter(this.model)).booleanValue() != state) {
            this.owner.onClick(this.view);
        }

    }
}
