/*
 * Routes lifecycle events to Gcm: ON_START calls onStart and ON_DESTROY calls onDestroy, and every
 * other event is ignored.
 */
package veldenia.ambi.gcm;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class Gcm_LifecycleAdapter implements GeneratedAdapter {

    final Gcm gcm;

    Gcm_LifecycleAdapter(Gcm gcm) {
        this.gcm = gcm;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = (logger != null);
        // The onAny pass does nothing because Gcm has no ON_ANY handler.
        if (onAny)
            return;
        if (event == Lifecycle.Event.ON_START) {
            // With a logger each method runs only if it approves the call, which keeps one method
            // from running twice for an event; without a logger the call is direct.
            if (!hasLogger || logger.approveCall("onStart", 1))
                this.gcm.onStart();
        } else if (event == Lifecycle.Event.ON_DESTROY) {
            if (!hasLogger || logger.approveCall("onDestroy", 1))
                this.gcm.onDestroy();
        }
    }
}
