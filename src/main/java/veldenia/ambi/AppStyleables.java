package veldenia.ambi;

/**
 * Attribute sets for obtainStyledAttributes, in place of generated R.styleable entries. Each
 * holds one attribute, read at index 0.
 */
public final class AppStyleables {
    // Gravity of the toolbar menu items (android:gravity).
    public static final int[] ToolbarMenu = { android.R.attr.gravity };
    // Smallest text size FontFitTextView shrinks to (app:autoSizeMinTextSize).
    public static final int[] FontFitTextView = { veldenia.regent.R.attr.autoSizeMinTextSize };

    private AppStyleables() {
    }
}
