package veldenia.ambi.pages;

import android.content.DialogInterface;

import veldenia.ambi.model.UnitDetails;

class ResetDialogListener implements DialogInterface.OnClickListener {

    final DaliDetailPage owner;
    
    ResetDialogListener(DaliDetailPage owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
        // The controller is reset and the unit details cleared, then these defaults are applied.
        // update then sends them for the unit.
        owner.controller.reset();
        owner.setStatus(0);
        UnitDetails device = null;
        // unit may be null. Details are cleared only when both unit and details exist.
        if (owner.unit != null) {
            device = owner.unit.getDetails();
        }
        if (device != null) {
            device.clearProperties();
        }
        owner.controller.setOn(false);
        owner.controller.setLevel(0);
        owner.controller.setMask(63);
        owner.controller.setMode(0);
        // Marks the header for redraw with the reset state.
        owner.setHeaderDirty(true);
        owner.controller.update(owner.unit);
    }
}
