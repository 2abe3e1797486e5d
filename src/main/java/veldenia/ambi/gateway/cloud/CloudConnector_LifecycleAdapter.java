/*
 * Forwards AndroidX lifecycle events to a CloudConnector. ON_CREATE, ON_START and ON_STOP call
 * onCreate, onStart and onStop, and every other event is ignored.
 */
package veldenia.ambi.gateway.cloud;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class CloudConnector_LifecycleAdapter implements GeneratedAdapter {
    final CloudConnector connector;

    CloudConnector_LifecycleAdapter(CloudConnector bluetoothConnector) {
        this.connector = bluetoothConnector;
    }

    @Override
    public void callMethods(LifecycleOwner source, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        // When a logger is given, each handler runs only if logger.approveCall allows it. Without
        // a logger, the matching handler always runs.
        boolean hasLogger = logger != null;
        // No handler here runs on the onAny pass, so it returns at once and the specific-event
        // pass does the work.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_CREATE) {
            if (!hasLogger || logger.approveCall("onCreate", 1)) {
                this.connector.onCreate();
            }
        } else if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("onStart", 1)) {
                this.connector.onStart();
            }
        } else if (event == Lifecycle.Event.ON_STOP && (!hasLogger || logger.approveCall("onStop", 1))) {
            this.connector.onStop();
        }
    }
}
