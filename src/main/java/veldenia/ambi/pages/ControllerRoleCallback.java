/*
 * Finishes naming a new controller after a manager access request: on success it looks up a unit
 * in the network and sets the name typed in the dialog.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Unit;

/**
 * Access request callback responsible for naming the new controller.
 */
class ControllerRoleCallback implements ResultListener {
    final String name;
    final Network2 device;
    final RoleAssignDialogListener owner;

    ControllerRoleCallback(RoleAssignDialogListener owner, Network2 network, String selection) {
        this.owner = owner;
        this.device = network;
        this.name = selection;
    }

    @Override
    public void onResult(boolean res) {
        if (res) {
            // The unit id is the selection's current unit count, read through the dialog
            // listener's owner; a missing unit or a failed request leaves names unchanged.
            Unit controller = this.device.findUnitById(this.owner.owner.selection.getUnitCount());
            if (controller != null) {
                controller.setName(this.name);
            }
        }
    }
}
