/*
 * Routes lifecycle events from a LifecycleOwner to the matching BluetoothConnector method for
 * create, start, stop and destroy; other events do nothing. When a MethodCallsLogger is supplied,
 * each call runs only if the logger approves it, which stops a method from running twice for the
 * same event.
 */
package veldenia.ambi.gateway.bluetooth;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class BluetoothConnector_LifecycleAdapter implements GeneratedAdapter {
    final BluetoothConnector connector;

    BluetoothConnector_LifecycleAdapter(BluetoothConnector connector) {
        this.connector = connector;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // The connector receives no ON_ANY callbacks, so that pass returns at once.
        if (onAny) return;
        if (event == Lifecycle.Event.ON_CREATE) {
            if (!hasLogger || logger.approveCall("onCreate", 1)) {
                connector.onCreate();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("onStart", 1)) {
                connector.onStart();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onStop", 1)) {
                connector.onStop();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_DESTROY) {
            if (!hasLogger || logger.approveCall("onDestroy", 1)) {
                connector.onDestroy();
            }
            return;
        }
    }
}
