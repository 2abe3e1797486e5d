/*
 * Two tables from enum ordinals to case numbers, filled once when the class loads: NetworkType
 * from NetworkTypePrivate 1 to NetworkTypeUnknown 6, and FirmwareGrade from FirmwareGradeRegular 1
 * to FirmwareGradeExtendedUpgrade 3. Each store has its own try, so a constant missing at run time
 * leaves only its own slot at 0.
 */
package veldenia.ambi.model;

// Ordinal mappings used by switch statements over NetworkType and FirmwareGrade.
class NetworkTypeSwitchMap {

    static final int[] $SwitchMap$veldenia$ambi$model$NetworkType = new int[NetworkType.values().length];
    static final int[] $SwitchMap$veldenia$ambi$model$FirmwareGrade;

    static {
        try {
            $SwitchMap$veldenia$ambi$model$NetworkType[NetworkType.NetworkTypePrivate.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$veldenia$ambi$model$NetworkType[NetworkType.NetworkTypeClosed.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$veldenia$ambi$model$NetworkType[NetworkType.NetworkTypeProtected.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$veldenia$ambi$model$NetworkType[NetworkType.NetworkTypeOpen.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$veldenia$ambi$model$NetworkType[NetworkType.NetworkTypeDemo.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$veldenia$ambi$model$NetworkType[NetworkType.NetworkTypeUnknown.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        // The second table is created inside the static block, after the NetworkType entries, and
        // sized from FirmwareGrade's own constant count.
        $SwitchMap$veldenia$ambi$model$FirmwareGrade = new int[FirmwareGrade.values().length];
        try {
            $SwitchMap$veldenia$ambi$model$FirmwareGrade[FirmwareGrade.FirmwareGradeRegular.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$veldenia$ambi$model$FirmwareGrade[FirmwareGrade.FirmwareGradeExtended.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$veldenia$ambi$model$FirmwareGrade[FirmwareGrade.FirmwareGradeExtendedUpgrade.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }

}
