package veldenia.ambi.pages;

class RetryRunnable implements Runnable {
    private boolean posted;
    final DelayedRunnable delayed;

    RetryRunnable(DelayedRunnable delayed) {
        this.delayed = delayed;
    }

    /**
     * The first call re-posts itself to the UI thread, and the second asks about the conflict again.
     */
    @Override
    public void run() {
        if (!posted) {
            posted = true;
            delayed.owner.owner.owner.getActivity().runOnUiThread(this);
            return;
        }
        delayed.owner.owner.owner.showConflictOne();
    }
}
