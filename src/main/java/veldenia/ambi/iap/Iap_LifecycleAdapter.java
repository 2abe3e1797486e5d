/*
 * Routes lifecycle events to Iap: ON_START calls onStart and ON_DESTROY calls onDestroy, and every
 * other event is ignored.
 */
package veldenia.ambi.iap;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class Iap_LifecycleAdapter implements GeneratedAdapter {

    final Iap iap;

    Iap_LifecycleAdapter(Iap iap) {
        this.iap = iap;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = (logger != null);
        // The onAny pass does nothing because Iap has no ON_ANY handler.
        if (onAny)
            return;
        if (event == Lifecycle.Event.ON_START) {
            // With a logger each method runs only if it approves the call, which keeps one method
            // from running twice for an event; without a logger the call is direct.
            if (!hasLogger || logger.approveCall("onStart", 1))
                this.iap.onStart();
        } else if (event == Lifecycle.Event.ON_DESTROY) {
            if (!hasLogger || logger.approveCall("onDestroy", 1))
                this.iap.onDestroy();
        }
    }
}
