package veldenia.ambi;

import veldenia.ambi.di.component.DaggerAppComponent;
import veldenia.ambi.util.ConfigLoader;

import com.typesafe.config.Config;

import dagger.android.AndroidInjector;
import dagger.android.DaggerApplication;

/**
 * The application: builds the Dagger graph that injects Casa, the push message service and the
 * boot receiver, and holds the backend configuration read from the assets.
 */
public class CasaApplication extends DaggerApplication {

    private Config backend;

    @Override
    protected AndroidInjector<? extends DaggerApplication> applicationInjector() {
        return DaggerAppComponent.factory().create(this, this);
    }

    /**
     * Read from assets/application.conf on the first call; it holds the variant entries that
     * DeviceVariants reads.
     */
    public synchronized Config getBackend() {
        if (backend == null) {
            backend = ConfigLoader.load(getAssets(), "application.conf");
        }
        return backend;
    }
}
