/*
 * Routes lifecycle events to a BasePresenter and acts only on ON_DESTROY, which it turns into a
 * call to onViewDestroyed.
 */
package veldenia.ambi.ui.base;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class BasePresenter_LifecycleAdapter implements GeneratedAdapter {
  final BasePresenter presenter;

  BasePresenter_LifecycleAdapter(BasePresenter presenter) {
    this.presenter = presenter;
  }

  @Override
  public void callMethods(LifecycleOwner owner, Lifecycle.Event event,
      boolean onAny, MethodCallsLogger logger) {
    boolean hasLogger = logger != null;
    // BasePresenter has no ON_ANY handler, so any onAny pass ends here before the event check.
    if (onAny) {
      return;
    }

    if (event == Lifecycle.Event.ON_DESTROY) {
      // With no logger the call always runs; with one, it runs only when logger.approveCall returns true.
      if (!hasLogger || logger.approveCall("onViewDestroyed", 1)) {
        presenter.onViewDestroyed();
      }
    }
  }
}
