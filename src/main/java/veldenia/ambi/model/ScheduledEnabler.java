/*
 * Runnable that calls the listener's onStateChanged with true when run.
 */
package veldenia.ambi.model;

class ScheduledEnabler implements Runnable {
    final Network2 network;
    final StateListener listener;

    ScheduledEnabler(Network2 network, StateListener listener) {
        this.network = network;
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onStateChanged(true);
    }
}
