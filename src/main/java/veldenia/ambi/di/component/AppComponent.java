/*
 * Declares the app-level injector for CasaApplication and a factory that builds it from the
 * application plus a context.
 */
package veldenia.ambi.di.component;

import android.content.Context;

import veldenia.ambi.CasaApplication;

import dagger.android.AndroidInjector;

public interface AppComponent extends AndroidInjector<CasaApplication> {

    interface Factory {
        AppComponent create(CasaApplication application,
                            Context applicationContext);
    }
}
