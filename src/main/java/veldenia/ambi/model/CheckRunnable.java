/*
 * Re-runs its owner's checkDeadline; that method posts it for the remaining wait.
 */
package veldenia.ambi.model;

class CheckRunnable implements Runnable {
    final DelayedDispatcher owner;

    CheckRunnable(DelayedDispatcher owner){
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.checkDeadline();
    }
}
