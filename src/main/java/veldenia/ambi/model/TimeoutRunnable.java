/*
 * Runs its owner's checkDeadline; postDeadline posts it for the first three-second wait.
 */
package veldenia.ambi.model;

class TimeoutRunnable implements Runnable {
    final DelayedDispatcher owner;

    TimeoutRunnable(DelayedDispatcher owner){
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.checkDeadline();
    }
}
