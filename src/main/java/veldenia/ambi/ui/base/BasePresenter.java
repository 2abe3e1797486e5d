package veldenia.ambi.ui.base;

import androidx.lifecycle.A;
import androidx.lifecycle.h;
import androidx.lifecycle.k;
import androidx.lifecycle.l;
import androidx.lifecycle.u;

public abstract class BasePresenter<T> extends A implements k {
    private l lifecycle;
    private T view;

    /**
     * Keeps both references until ON_DESTROY, when onViewDestroyed clears them. view is null from
     * then until bind is called again.
     */
    public void bind(T view, l LifecycleOwner) {
        this.view = view;
        this.lifecycle = LifecycleOwner;
        LifecycleOwner.a().a(this);
    }

    @u(h.a_2.ON_DESTROY)
    public void onViewDestroyed() {
        this.view = null;
        this.lifecycle = null;
    }
}
