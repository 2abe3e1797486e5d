package veldenia.ambi.pages;

/**
 * What a unit page is opened for: a luminaire, a sensor or a switch.
 */
public enum UnitPageMode {
    UnitPageModeLuminaire,
    UnitPageModeSensor,
    UnitPageModeSwitch
}
