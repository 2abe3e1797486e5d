/*
 * Presenter base that holds a view of type T and its lifecycle owner from bind until the owner's
 * ON_DESTROY event. At that point onViewDestroyed drops both references, so the destroyed view is
 * not kept.
 */
package veldenia.ambi.ui.base;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

public abstract class BasePresenter<T> extends ViewModel implements LifecycleObserver {
    private LifecycleOwner lifecycle;
    private T view;

    public void bind(T view, LifecycleOwner LifecycleOwner) {
        this.view = view;
        this.lifecycle = LifecycleOwner;
        // Registering here is what lets the lifecycle adapter route ON_DESTROY to onViewDestroyed.
        // The owner must be non-null, because getLifecycle is called on it.
        LifecycleOwner.getLifecycle().addObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onViewDestroyed() {
        this.view = null;
        this.lifecycle = null;
    }
}
