package veldenia.ambi.gateway.bluetooth;

/**
 * An input of a unit, as the gateway reports it when identifying inputs. The ordinal is the value
 * on the wire, so the push buttons and the buttons must stay consecutive.
 */
public enum InputType {
    InputTypeSmartSwitch,
    InputTypePushButton0,
    InputTypePushButton1,
    InputTypePushButton2,
    InputTypePushButton3,
    InputTypePushRotarySwitch,
    InputTypeButton0,
    InputTypeButton1,
    InputTypeButton2,
    InputTypeButton3;

    private static final InputType[] VALUES = values();

    /**
     * Values outside the table give null.
     */
    public static InputType fromValue(int value) {
        return value >= 0 && value < VALUES.length ? VALUES[value] : null;
    }

    public static InputType fromByte(byte value) {
        return fromValue(value & 0xff);
    }
}
