/*
 * Handles the naming dialog for a new controller. Non-empty text triggers a manager access request
 * on the controller's network, and ControllerRoleCallback applies the name once access is granted.
 * The owning LampBlinker is stopped on every click, whether or not a request was sent.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;
import android.widget.EditText;

import veldenia.ambi.model.AccessRole;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Unit;
import veldenia.ambi.util.UiUtils;

/**
 * Listener for the naming dialog for the new controller.
 */
class RoleAssignDialogListener implements DialogInterface.OnClickListener {
    final Unit controller;
    final EditText nameInput;
    final LampBlinker owner;

    RoleAssignDialogListener(LampBlinker owner, EditText input, Unit unit) {
        this.owner = owner;
        this.nameInput = input;
        this.controller = unit;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        String selection = this.nameInput.getText().toString();
        // Empty input sends no request, and a unit without an owning network is skipped silently.
        if (selection != null && selection.length() > 0) {
            UiUtils.clearSelection();
            Network2 network = this.controller.getOwner();
            if (network != null) {
                network.requestAccess(AccessRole.RoleManager, new ControllerRoleCallback(this, network, selection));
            }
        }
        this.owner.stop();
    }
}
