/*
 * Marks a queued dispatch task as active under the dispatcher's pendingRunnables lock, then runs
 * it on the activity's UI thread, so EventDispatchTask will not post the same task again while it
 * is marked active.
 */
package veldenia.ambi.model;

class UiThreadRunnable implements Runnable {

    final EventDispatchTask owner;
    final Runnable task;

    UiThreadRunnable(EventDispatchTask task, Runnable runnable) {
        this.owner = task;
        this.task = runnable;
    }

    @Override
    public void run() {
        synchronized (this.owner.dispatcher.pendingRunnables) {
            this.owner.dispatcher.activeRunnables.add(this.task);
        }
        this.owner.dispatcher.activity.runOnUiThread(this.task);
    }
}
