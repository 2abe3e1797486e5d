/*
 * Routes lifecycle events to the matching DevicePresenter methods: ON_START to onStart, ON_STOP to
 * onStop and ON_DESTROY to onViewDestroyed, while every other event is ignored.
 */
package veldenia.ambi.ui.main.devices.presenter;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class DevicePresenter_LifecycleAdapter implements GeneratedAdapter {
  final DevicePresenter presenter;

  DevicePresenter_LifecycleAdapter(DevicePresenter presenter) {
    this.presenter = presenter;
  }

  @Override
  public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
    boolean hasLogger = logger != null;
    // Calls made for the any-event pass are dropped, since no method here handles every event.
    if (onAny) {
      return;
    }
    if (event == Lifecycle.Event.ON_DESTROY) {
      // Without a logger the handler runs directly; with one, it runs only if approveCall accepts
      // it.
      if(!hasLogger || logger.approveCall("onViewDestroyed", 1)) {
          presenter.onViewDestroyed();
      }
      return;
    }
    if (event == Lifecycle.Event.ON_START) {
      if(!hasLogger || logger.approveCall("onStart", 1)) {
          presenter.onStart();
      }
      return;
    }
    if (event == Lifecycle.Event.ON_STOP) {
      if(!hasLogger || logger.approveCall("onStop", 1)) {
          presenter.onStop();
      }
      return;
    }
  }
}
