package veldenia.ambi;

/**
 * Build switches. DEBUG marks cloud requests as coming from a development build.
 */
public final class AppConfig {
    public static final boolean DEBUG = false;
}
