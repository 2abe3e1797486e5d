/*
 * Six named dimmer pan states; the shown code attaches no behaviour to them.
 */
package veldenia.ambi.pages;

public enum DimmerPanType {
    DimmerPanTypeSelecting,
    DimmerPanTypeLevel,
    DimmerPanTypeTemperature,
    DimmerPanTypeVertical,
    DimmerPanTypeNone,
    DimmerPanTypeHiding
}
