/*
 * Defers a state-listener notification: when run, it asks the network to fire the stored listener.
 */
package veldenia.ambi.model;

class PendingCallback implements Runnable {
    final StateListener argument;
    final Network2 network;

    PendingCallback(Network2 network, StateListener argument) {
        this.network = network;
        this.argument = argument;
    }

    public void run() {
        this.network.fireStateListener(this.argument);
    }
}
