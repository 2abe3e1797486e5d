/*
 * Checked exception in this package that carries only a message.
 */
package veldenia.ambi.iap;

public class IapException extends Exception {

    public IapException(String message) {
        super(message);
    }
}
