/*
 * Firmware grades indexed by ordinal, each with a localized label. fromIndex falls back to
 * FirmwareGradeRegular for any out-of-range index instead of failing.
 */
package veldenia.ambi.model;

import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

public enum FirmwareGrade {
    FirmwareGradeRegular,
    FirmwareGradeExtended,
    FirmwareGradeExtendedUpgrade,
    ;
    /**
     * Indexed by ordinal; labels exist for the first two grades only, later grades use the last label.
     */
    static final int[] LABEL_IDS = { R.string.devices_firmwareRegular, R.string.devices_firmwareExtended };
    static final FirmwareGrade[] VALUES = FirmwareGrade.values();

    public static FirmwareGrade fromIndex(int i) {
        final FirmwareGrade[] values = FirmwareGrade.VALUES;
        if(i >= 0 && i < values.length) {
            return values[i];
        }
        return FirmwareGrade.FirmwareGradeRegular;
    }

    public String getLabel(Casa context) {
        // For example, FirmwareGradeExtendedUpgrade has ordinal 2, and min(2, 1) picks index 1.
        return UiUtils.getString(context, FirmwareGrade.LABEL_IDS[Math.min(this.ordinal(), FirmwareGrade.LABEL_IDS.length - 1)]);
    }
}
