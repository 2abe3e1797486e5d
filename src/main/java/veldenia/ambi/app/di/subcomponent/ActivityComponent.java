package veldenia.ambi.app.di.subcomponent;

import veldenia.ambi.ui.Casa;

import dagger.android.AndroidInjector;

/**
 * Per-activity graph: injects Casa's fields.
 */
public interface ActivityComponent extends AndroidInjector<Casa> {

    interface Factory extends AndroidInjector.Factory<Casa> {
        @Override
        ActivityComponent create(Casa casa);
    }
}
