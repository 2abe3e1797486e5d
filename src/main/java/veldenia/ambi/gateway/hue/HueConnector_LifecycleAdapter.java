/*
 * Lifecycle adapter that forwards ON_START and ON_STOP to HueConnector.onStart and onStop,
 * ignoring every other event and the ON_ANY pass.
 */
package veldenia.ambi.gateway.hue;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class HueConnector_LifecycleAdapter implements GeneratedAdapter {
    HueConnector_LifecycleAdapter(HueConnector connector) {
        this.connector = connector;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // The ON_ANY pass is skipped because the connector has no handler for it.
        if (onAny)
            return;

        if (event == Lifecycle.Event.ON_START) {
            // approveCall returns false when the named method was already called in this dispatch,
            // so a handler is not run twice.
            if (!hasLogger || logger.approveCall("onStart", 1))
                connector.onStart();
            return;
        }

        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onStop", 1)) {
                connector.onStop();
                return;
            }
            return;
        }
    }

    final HueConnector connector;
}
