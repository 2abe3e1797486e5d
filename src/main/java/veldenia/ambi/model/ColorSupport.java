package veldenia.ambi.model;

/**
 * Ordinals are used as bits and combined with OR, so HS | XY must sit at ordinal 3.
 */
public enum ColorSupport {
    ColorSupportNone,
    ColorSupportHS,
    ColorSupportXY,
    ColorSupportHSXY
}
