/*
 * Supplies a new ActivityBuilder on each get, bound to the given DaggerAppComponent; it is the
 * Casa entry in that component's injector map.
 */
package veldenia.ambi.di.component;

import veldenia.ambi.app.di.subcomponent.ActivityComponent;

import javax.inject.Provider;

class ActivityBuilderProvider implements Provider<ActivityComponent.Factory> {
    final DaggerAppComponent activityComponentBuilderProvider;

    ActivityBuilderProvider(DaggerAppComponent daggerAppComponent) {
        this.activityComponentBuilderProvider = daggerAppComponent;
    }

    @Override
    public ActivityComponent.Factory get() {
        // The inner-class creation ties the builder to this component.
        return this.activityComponentBuilderProvider.new ActivityBuilder();
    }
}
