/*
 * Receives a firmware package result and records its version in the domain under the grade it was
 * created for, then signals deviceIgnoreChanged. A null package changes nothing and sends no
 * signal.
 */
package veldenia.ambi.model;

class FirmwareVersionCallback implements FirmwarePackageListener {
    final Domain domain;
    final FirmwareGrade grade;

    FirmwareVersionCallback(Domain domain, FirmwareGrade grade) {
        super();
        this.domain = domain;
        this.grade = grade;
    }

    @Override
    public void onFirmwarePackage(FirmwarePackage firmwarePackage) {
        if (firmwarePackage != null) {
            // Grades other than regular and extended store nothing, but the signal is still
            // dispatched for them.
            if (grade == FirmwareGrade.FirmwareGradeRegular) {
                domain.firmware = firmwarePackage.getVersion();
            } else if (grade == FirmwareGrade.FirmwareGradeExtended) {
                domain.extendedFirmware = firmwarePackage.getVersion();
            }
            domain.dispatchSignal(EventType.deviceIgnoreChanged, null);
        }
    }
}
