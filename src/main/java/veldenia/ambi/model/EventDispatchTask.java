/*
 * Delivers one event to a list of gated listeners and then starts the next queued task, so queued
 * dispatches run one after another. run walks the gates and calls the dispatcher for each owner a
 * gate admits. Then, under the pendingRunnables lock, it drops itself from both the pending and
 * active lists and hands the head of the queue to a UiThreadRunnable posted with a 10 ms delay.
 */
package veldenia.ambi.model;

import java.util.ArrayList;

class EventDispatchTask implements Runnable {

    final EventDispatcher dispatcher;
    final ArrayList listeners;
    final Object key;
    final EventType event;

    EventDispatchTask(EventDispatcher dispatcher, ArrayList list, Object key, EventType event) {
        this.dispatcher = dispatcher;
        this.listeners = list;
        this.key = key;
        this.event = event;
    }

    @Override
    public void run() {
        for (ControlGate gate : (ArrayList<ControlGate>) this.listeners) {
            ModelListener listener = gate.getOwner();
            // A gate is skipped when its owner is null or when its allows check rejects this key
            // and event.
            if (listener != null && gate.allows(this.key, this.event)) {
                Thread.yield();
                this.dispatcher.dispatchTo(listener, this.event, this.key);
            }
        }
        synchronized (this.dispatcher.pendingRunnables) {
            this.dispatcher.pendingRunnables.remove(this);
            this.dispatcher.activeRunnables.remove(this);
            if (this.dispatcher.pendingRunnables.size() > 0) {
                Runnable task = (Runnable) this.dispatcher.pendingRunnables.get(0);
                // A head task already marked active is not posted again and stays in the pending
                // list.
                if (!this.dispatcher.activeRunnables.contains(task)) {
                    this.dispatcher.pendingRunnables.remove(task);
                    this.dispatcher.activity.getDomain().getHandler().postDelayed(new UiThreadRunnable(this, task), 10);
                }
            }
        }
    }
}
