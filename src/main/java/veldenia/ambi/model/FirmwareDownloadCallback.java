/*
 * Handles a firmware download for one FirmwareGrade. On a ResultOk reply carrying a byte array, it
 * wraps the bytes in a FirmwarePackage and, if isPassed holds, writes the raw bytes to the
 * domain's file for that grade. The listener gets the package only when both steps succeed,
 * otherwise null; any other reply reaches no listener.
 */
package veldenia.ambi.model;

import veldenia.ambi.gateway.cloud.Result;
import veldenia.ambi.gateway.cloud.ResultCallback;

class FirmwareDownloadCallback implements ResultCallback {
    final Domain domain;
    final FirmwareGrade grade;
    final FirmwarePackageListener callback;

    FirmwareDownloadCallback(Domain domain, FirmwareGrade grade, FirmwarePackageListener callback) {
        this.domain = domain;
        this.grade = grade;
        this.callback = callback;
    }

    @Override
    public void onResult(Result result, Object data) {
        if (result == Result.ResultOk && data instanceof byte[]) {
            boolean success = false;
            byte[] body = (byte[]) data;
            FirmwarePackage firmwarePackage = new FirmwarePackage(body);
            if (firmwarePackage.isPassed()) {
                if (domain.writeBytes(body, domain.getFirmwareFile(grade))) {
                    success = true;
                }
            }

            if (callback != null) {
                callback.onFirmwarePackage(success ? firmwarePackage : null);
            }
        }
    }
}
