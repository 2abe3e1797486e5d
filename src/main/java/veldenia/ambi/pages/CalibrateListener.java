package veldenia.ambi.pages;

import android.content.DialogInterface;

/**
 * Start in the calibration info dialog starts the beacon calibration.
 */
class CalibrateListener implements DialogInterface.OnClickListener {
    final BeaconSetupPage page;

    CalibrateListener(BeaconSetupPage page) {
        this.page = page;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.page.startCalibration();
    }
}
