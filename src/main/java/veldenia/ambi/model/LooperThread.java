/*
 * Gives DelayedDispatcher a background message loop: it creates the shared static Handler on this
 * thread, replays a deadline its owner asked for earlier, then loops to run posted callbacks.
 */
package veldenia.ambi.model;

import android.os.Handler;
import android.os.Looper;

class LooperThread extends Thread {
    final DelayedDispatcher owner;

    LooperThread(DelayedDispatcher owner){
        this.owner = owner;
    }

    @Override
    public void run() {
        Looper.prepare();
        DelayedDispatcher.handler = new Handler();
        DelayedDispatcher owner = this.owner;
        // a deadline requested before the handler existed is posted now
        if (owner.deferred){
            owner.deferred = false;
            this.owner.postDeadline();
        }
        Looper.loop();
    }
}
