/*
 * Defers a feedback submission. When run, it passes the stored email, message and diagnostic flag
 * to the feedback page's sendFeedback with a null final argument.
 */
package veldenia.ambi.pages;

class HubCallRunnable implements Runnable {

    final FeedbackPage page;
    final String email;
    final String message;
    final boolean diagnostic;

    HubCallRunnable(FeedbackPage page, String email, String message, boolean diagnostic) {
        this.page = page;
        this.email = email;
        this.message = message;
        this.diagnostic = diagnostic;
    }

    @Override
    public void run() {
        page.sendFeedback(email, message, diagnostic, null);
    }
}
