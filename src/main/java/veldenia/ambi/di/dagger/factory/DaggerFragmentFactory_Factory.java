/*
 * Creates a new DaggerFragmentFactory on each get(), reading the creators map from its provider at
 * that moment. Nothing is cached here, so any single-instance behavior has to come from whoever
 * wraps this factory.
 */
package veldenia.ambi.di.dagger.factory;

import androidx.fragment.app.Fragment;

import java.util.Map;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class DaggerFragmentFactory_Factory implements Factory<DaggerFragmentFactory> {
    private final Provider<Map<Class<? extends Fragment>, Provider<Fragment>>> creatorsProvider;

    public DaggerFragmentFactory_Factory(Provider<Map<Class<? extends Fragment>, Provider<Fragment>>> creatorsProvider) {
        this.creatorsProvider = creatorsProvider;
    }

    /**
     * Static counterpart of the constructor; it adds no checks.
     */
    public static DaggerFragmentFactory_Factory create(Provider<Map<Class<? extends Fragment>, Provider<Fragment>>> creatorsProvider) {
        return new DaggerFragmentFactory_Factory(creatorsProvider);
    }

    @Override
    public DaggerFragmentFactory get() {
        return new DaggerFragmentFactory(this.creatorsProvider.get());
    }
}
