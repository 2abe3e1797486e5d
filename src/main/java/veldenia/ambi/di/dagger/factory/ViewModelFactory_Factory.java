/*
 * Each get() reads the current providers map and wraps it in a fresh ViewModelFactory; no instance
 * is kept between calls.
 */
package veldenia.ambi.di.dagger.factory;

import androidx.lifecycle.ViewModel;

import java.util.Map;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class ViewModelFactory_Factory implements Factory<ViewModelFactory> {
    private final Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> creatorsProvider;

    public ViewModelFactory_Factory(Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> creatorsProvider) {
        this.creatorsProvider = creatorsProvider;
    }

    public static ViewModelFactory_Factory create(Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> creatorsProvider) {
        return new ViewModelFactory_Factory(creatorsProvider);
    }

    @Override
    public ViewModelFactory get() {
        // ViewModelFactory stores this map by reference rather than copying it, so the built
        // factory sees the map exactly as the provider returned it.
        return new ViewModelFactory(this.creatorsProvider.get());
    }
}
