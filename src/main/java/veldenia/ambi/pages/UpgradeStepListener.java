/*
 * Dialog button handler that moves the network upgrade page to the switch-update step and then
 * runs that step. The step field is set before the call, so the page is already in that step while
 * the step runs.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;

class UpgradeStepListener implements DialogInterface.OnClickListener {
    final NetworkUpgradePage page;

    UpgradeStepListener(NetworkUpgradePage page) {
        this.page = page;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.page.upgradeStep = NetworkUpgradePage.UpgradeStep.UpgradeStepUpdateSwitches;
        this.page.updateSwitchesStep();
    }

}
