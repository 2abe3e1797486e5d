package veldenia.ambi;

/**
 * Build constants that a Gradle build would generate; the Maven build keeps them here.
 */
public final class BuildConfig {
    /**
     * Codes of the languages the app has strings for (res/values holds English). The settings
     * page offers these besides the device default.
     */
    public static final String[] LANGUAGES = { "en" };
}
