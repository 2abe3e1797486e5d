/*
 * When run, resumes the network's synchronization by calling continueSynchronize.
 */
package veldenia.ambi.model;

class SceneRefreshRunnable implements Runnable {
    final Network2 network;

    SceneRefreshRunnable(Network2 network) {
        this.network = network;
    }

    public void run() {
        this.network.continueSynchronize();
    }
}
