package veldenia.ambi.ui.base;

import androidx.lifecycle.f;
import androidx.lifecycle.h;
import androidx.lifecycle.l;
import androidx.lifecycle.r;

public class BasePresenter_LifecycleAdapter implements f {
  final BasePresenter presenter;

  BasePresenter_LifecycleAdapter(BasePresenter presenter) {
    this.presenter = presenter;
  }

  @Override
  public void a(l owner, h.a_2 event,
      boolean onAny, r logger) {
    boolean hasLogger = logger != null;
    // Events sent with onAny set are ignored; only a plain ON_DESTROY reaches the presenter.
    if (onAny) {
      return;
    }

    if (event == h.a_2.ON_DESTROY) {
      // With no logger the call always runs; with one, it runs only when logger.a returns true.
      if (!hasLogger || logger.a("onViewDestroyed", 1)) {
        presenter.onViewDestroyed();
      }
    }
  }
}
