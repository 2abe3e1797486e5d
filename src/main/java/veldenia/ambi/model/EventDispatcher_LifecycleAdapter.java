/*
 * Routes lifecycle callbacks to one EventDispatcher, reacting only to ON_DESTROY.
 */
package veldenia.ambi.model;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/** Lifecycle adapter that forwards ON_DESTROY to the EventDispatcher */
public class EventDispatcher_LifecycleAdapter implements GeneratedAdapter {
  final EventDispatcher mReceiver;

  EventDispatcher_LifecycleAdapter(final EventDispatcher mReceiver) {
    this.mReceiver = mReceiver;
  }

  @Override
  public void callMethods(final LifecycleOwner owner, final Lifecycle.Event event,
      final boolean onAny, final MethodCallsLogger logger) {
    boolean hasLogger = logger != null;
    // The receiver has no ON_ANY handler, so the onAny pass returns at once.
    if (onAny) {
      return;
    }
    if (event == Lifecycle.Event.ON_DESTROY) {
      // With a logger present, approveCall must agree before onDestroy runs; without a logger,
      // onDestroy is called directly.
      if (!hasLogger || logger.approveCall("onDestroy", 1)) {
        mReceiver.onDestroy();
      }
    }
  }
}
