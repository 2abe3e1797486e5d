/*
 * Yields the Lifecycle of the Casa activity. Each get() obtains the activity from casaProvider and
 * passes it, with the module, to the static helper, which calls
 * ActivityModule.provideLifecycleOwner. Preconditions.checkNotNull turns a null result into a
 * NullPointerException before anything is returned.
 */
package veldenia.ambi.di.dagger.module;

import androidx.lifecycle.Lifecycle;

import veldenia.ambi.ui.Casa;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ActivityModule_ProvideLifecycleOwnerFactory implements Factory<Lifecycle> {
    private final Provider<Casa> casaProvider;
    private final ActivityModule module;

    public ActivityModule_ProvideLifecycleOwnerFactory(ActivityModule activityModule, Provider<Casa> casaProvider) {
        this.module = activityModule;
        this.casaProvider = casaProvider;
    }

    /**
     * Static so the same call and check can run without building a factory instance.
     */
    public static Lifecycle provideLifecycleOwner(ActivityModule activityModule, Casa casa) {
        return Preconditions.checkNotNull(activityModule.provideLifecycleOwner(casa), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static ActivityModule_ProvideLifecycleOwnerFactory create(ActivityModule activityModule, Provider<Casa> casaProvider) {
        return new ActivityModule_ProvideLifecycleOwnerFactory(activityModule, casaProvider);
    }

    @Override
    public Lifecycle get() {
        return provideLifecycleOwner(this.module, this.casaProvider.get());
    }
}
