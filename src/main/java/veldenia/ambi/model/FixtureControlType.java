package veldenia.ambi.model;

/**
 * The ordinal is the control's type code on the wire (packet descriptions and ControlAction), so
 * the order must not change.
 */
public enum FixtureControlType {
    FixtureControlTypeUnknown,
    FixtureControlTypeOnOff,
    FixtureControlTypeDimmer,
    FixtureControlTypeColorTemperature,
    FixtureControlTypeRGB,
    FixtureControlTypeXY,
    FixtureControlTypeColorSource,
    FixtureControlTypeWhite,
    FixtureControlTypeWhiteColorBalance,
    FixtureControlTypeVertical,
    FixtureControlTypeSlider,
    FixtureControlTypeButton,
    FixtureControlTypePushButton,
    FixtureControlTypeBattery,
    FixtureControlTypeOverheatIndicator,
    FixtureControlTypeBallastFailureIndicator,
    FixtureControlTypeAmbientTemperature,
    FixtureControlTypeLux,
    FixtureControlTypePresence,
    FixtureControlTypeSensor,
    FixtureControlTypeSensorGroup,
    FixtureControlTypeSensorGroupValue
}
