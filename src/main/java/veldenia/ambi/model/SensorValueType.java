/*
 * Two constants distinguishing integer from floating-point sensor values.
 */
package veldenia.ambi.model;

public enum SensorValueType {
    SensorValueTypeInteger,
    SensorValueTypeFloat,
}
