/*
 * Bit values for a passive unit configuration word: single flags in bits 0 and 1, a faceplate
 * field in bits 2-5, a vertical field in bits 6-7 and single flags in bits 8-11.
 */
package veldenia.ambi.model;

public enum PassiveUnitConfigFlag {
    PassiveUnitConfigFlagExclusiveScenes(1),
    PassiveUnitConfigFlagDolphin(2),
    PassiveUnitConfigFlagFaceplate0(0 << 2),
    PassiveUnitConfigFlagFaceplate1(1 << 2),
    PassiveUnitConfigFlagFaceplate2(2 << 2),
    PassiveUnitConfigFlagFaceplate3(3 << 2),
    PassiveUnitConfigFlagFaceplate4(4 << 2),
    PassiveUnitConfigFlagFaceplate5(5 << 2),
    /**
     * Field constants are values, not bits: mask first, e.g. 72 & 60 = 8 is Faceplate2 and 72 &
     * 192 = 64 is VerticalNormal; Faceplate0 and VerticalUnknown are both 0.
     */
    PassiveUnitConfigFlagFaceplateMask(15 << 2),
    PassiveUnitConfigFlagVerticalUnknown(0 << 6),
    PassiveUnitConfigFlagVerticalNormal(1 << 6),
    PassiveUnitConfigFlagVerticalInverted(2 << 6),
    PassiveUnitConfigFlagVerticalMask(3 << 6),
    PassiveUnitConfigFlagLongPressAllOff(1 << 8),
    PassiveUnitConfigFlagToggleDisabled(1 << 9),
    PassiveUnitConfigFlagHasPresenceSensor(1 << 10),
    PassiveUnitConfigFlagHasLuxSensor(1 << 11);

    static final PassiveUnitConfigFlag[] VALUES = values();

    private final int bit;

    PassiveUnitConfigFlag(int bit) {
        this.bit = bit;
    }

    public int getBit() {
        return bit;
    }
}
