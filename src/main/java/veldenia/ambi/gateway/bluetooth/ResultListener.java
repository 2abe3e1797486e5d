/*
 * Callback that reports whether an operation succeeded, as one boolean.
 */
package veldenia.ambi.gateway.bluetooth;

public interface ResultListener {
    void onResult(boolean result);
}
