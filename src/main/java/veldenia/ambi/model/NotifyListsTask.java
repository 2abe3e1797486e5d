/*
 * Runnable that calls onStateChanged with the stored flag on each listener, in list order.
 */
package veldenia.ambi.model;

import java.util.List;

class NotifyListsTask implements Runnable {
    final Network2 network;
    final List listeners;
    final boolean flag;

    NotifyListsTask(Network2 network, List listeners, boolean flag) {
        this.network = network;
        this.listeners = listeners;
        this.flag = flag;
    }

    @Override
    public void run() {
        // The list is raw, so each element is cast and must be a StateListener.
        for (Object l : listeners) {
            ((StateListener) l).onStateChanged(flag);
        }
    }
}
