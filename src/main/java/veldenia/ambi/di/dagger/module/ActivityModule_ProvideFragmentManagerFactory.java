/*
 * Supplies a FragmentManager by resolving the Casa activity from its provider on each get() and
 * asking ActivityModule for that activity's support fragment manager. The static helper wraps the
 * module call in Preconditions.checkNotNull. A null result therefore becomes a
 * NullPointerException carrying the shown message instead of reaching the caller.
 */
package veldenia.ambi.di.dagger.module;

import androidx.fragment.app.FragmentManager;

import veldenia.ambi.ui.Casa;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ActivityModule_ProvideFragmentManagerFactory implements Factory<FragmentManager> {
    private final Provider<Casa> casaProvider;
    private final ActivityModule module;

    public ActivityModule_ProvideFragmentManagerFactory(ActivityModule activityModule, Provider<Casa> casaProvider) {
        this.module = activityModule;
        this.casaProvider = casaProvider;
    }

    public static FragmentManager provideFragmentManager(ActivityModule activityModule, Casa casa) {
        return Preconditions.checkNotNull(activityModule.provideFragmentManager(casa), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static ActivityModule_ProvideFragmentManagerFactory create(ActivityModule activityModule, Provider<Casa> casaProvider) {
        return new ActivityModule_ProvideFragmentManagerFactory(activityModule, casaProvider);
    }

    @Override
    public FragmentManager get() {
        // Casa is fetched per call, so the manager belongs to whatever activity the provider
        // returns at that moment.
        return provideFragmentManager(this.module, this.casaProvider.get());
    }
}
