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
        // The controller is stopped and the unit details cleared, then these defaults are applied.
        // start then scans the unit with them.
        owner.controller.stop();
        owner.updateDaliRange(0);
        UnitDetails device = null;
        // unit may be null. Details are cleared only when both unit and details exist.
        if (owner.unit != null) {
            device = owner.unit.getDetails();
        }
        if (device != null) {
            device.clearProperties();
        }
        owner.controller.setCacheEnabled(false);
        owner.controller.setStartAddress(0);
        owner.controller.setMaxAddress(63);
        owner.controller.setRetryCount(0);
        // The action bar shows the sync indicator while the scan runs.
        owner.setSyncing(true);
        owner.controller.start(owner.unit);
    }
}
