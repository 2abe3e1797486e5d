/*
 * Debounces calls to fire: postDeadline keeps moving a deadline three seconds ahead, and a single
 * pending runnable on a shared background Handler calls checkDeadline, which fires once no newer
 * post has arrived. The Handler and its LooperThread are static, started by the first instance
 * constructed. The dispatch methods forward listeners and signals to an optional EventDispatcher
 * and do nothing when it is null.
 */
package veldenia.ambi.model;

import android.os.Handler;

public class DelayedDispatcher extends FixtureComposite {
    /**
     * Set by LooperThread after its looper is prepared; null until then.
     */
    static Handler handler;
    private static Thread thread;

    private EventDispatcher dispatcher;
    private long deadline;
    private boolean scheduled;
    /**
     * Set when postDeadline runs before the Handler exists; LooperThread replays the post, but
     * only for the instance it was started with.
     */
    protected boolean deferred = false;

    private DelayedDispatcher() {
        if (thread == null) {
            thread = new LooperThread(this);
            thread.start();
        }
    }

    DelayedDispatcher(EventDispatcher dispatcher) {
        this();
        this.dispatcher = dispatcher;
    }

    void fire() {
        throw null;
    }

    // fires once the deadline has passed, otherwise waits for the remaining time
    void checkDeadline() {
        long now = System.currentTimeMillis();
        if (now >= this.deadline) {
            this.scheduled = false;
            fire();
            return;
        }
        handler.postDelayed(new CheckRunnable(this), this.deadline - now);
    }

    public void dispatchEvent(ModelListener listener) {
        EventDispatcher eventDispatcher = this.dispatcher;
        if (eventDispatcher != null) {
            eventDispatcher.addListener(listener);
        }
    }

    public void dispatchEventWithArgs(ModelListener listener, Object[] args) {
        EventDispatcher eventDispatcher = this.dispatcher;
        if (eventDispatcher != null) {
            eventDispatcher.addListener(listener, args);
        }
    }

    public void dispatchEventDelayed(ModelListener listener, Object[] args, long delayMs) {
        EventDispatcher eventDispatcher = this.dispatcher;
        if (eventDispatcher != null) {
            eventDispatcher.addListener(listener, args, delayMs);
        }
    }

    public void dispatchSignal(EventType eventType, Object origin) {
        EventDispatcher eventDispatcher = this.dispatcher;
        if (eventDispatcher != null) {
            eventDispatcher.fire(eventType, origin);
        }
    }

    public void cancelEvent(ModelListener listener) {
        EventDispatcher eventDispatcher = this.dispatcher;
        if (eventDispatcher != null) {
            eventDispatcher.removeListener(listener);
        }
    }

    EventDispatcher getDispatcher() {
        return this.dispatcher;
    }

    // pushes the deadline 3 s ahead; only one check is pending at a time
    public void postDeadline() {
        if (handler == null) {
            deferred = true;
            return;
        }
        // Example: with calls at t=0 and t=2000, the deadline becomes 5000; the check posted for
        // 3000 finds 2000 ms left and reposts, then fires at 5000.
        this.deadline = (long) (System.currentTimeMillis() + 3000);
        if (this.scheduled) {
            return;
        }
        this.scheduled = true;
        handler.postDelayed(new TimeoutRunnable(this), 3000);
    }

    public Handler getHandler() {
        return handler;
    }
}
