/*
 * Describes how a value is shown. format applies pattern to the float with Locale.US, so the
 * decimal separator is always a dot; for example, "%.2f" with 3.5 gives "3.50".
 */
package veldenia.ambi.model;

import java.util.Locale;

public class ValueFormat {
    @SuppressWarnings("unused")
    public String name;
    @SuppressWarnings("unused")
    public String pattern;
    @SuppressWarnings("unused")
    public float minValue;
    @SuppressWarnings("unused")
    public float maxValue;
    @SuppressWarnings("unused")
    public int precision =11;

    public String format(float value) {
        Locale l = Locale.US;
        return String.format(l, pattern, value);
    }
}
