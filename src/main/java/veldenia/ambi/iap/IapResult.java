package veldenia.ambi.iap;

/**
 * Outcome of a billing operation: the billing service's response code (0 is success) or one of
 * BillingHelper's own negative codes, with a message.
 */
public class IapResult {

    private final int response;
    private final String message;

    public IapResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }

    public boolean isSuccess() {
        return this.response == 0;
    }

    @Override
    public String toString() {
        return "IapResult: " + this.message + " (response: " + this.response + ")";
    }
}
