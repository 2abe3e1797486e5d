/*
 * Checked exception that wraps an IapResult built from a response code and message. A catcher such
 * as QueryInventoryRunnable gets the full result back through getResponse, and the exception
 * message is the result's message.
 */
package veldenia.ambi.iap;

class IapResponseException extends Exception {

    public IapResponseException(int responseCode, String message) {
        this(new IapResult(responseCode, message));
    }

    public IapResponseException(int responseCode, String message, Exception e) {
        this(new IapResult(responseCode, message), e);
    }

    /**
     * Without a cause, the cause is passed as null.
     */
    private IapResponseException(IapResult response) {
        this(response, null);
    }

    private IapResponseException(IapResult response, Exception e) {
        super(response.getMessage(), e);
        this.response = response;
    }

    private final IapResult response;

    public IapResult getResponse() {
        return this.response;
    }
}
