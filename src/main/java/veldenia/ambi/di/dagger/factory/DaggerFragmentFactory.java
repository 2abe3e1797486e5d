/*
 * Builds fragments for the FragmentManager from a map of class-keyed providers, so fragments with
 * injected constructor arguments can be created. A class with no provider goes through the
 * platform's default no-argument route, and a warning is logged. The map is set once at
 * construction and only read afterwards.
 */
package veldenia.ambi.di.dagger.factory;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;

import java.util.Map;

import javax.inject.Provider;

public class DaggerFragmentFactory extends FragmentFactory {
    private final Map<Class<? extends Fragment>, Provider<Fragment>> creators;

    public DaggerFragmentFactory(Map<Class<? extends Fragment>, Provider<Fragment>> creators) {
        this.creators = creators;
    }

    /**
     * Called when there is no available fragment creator; falls back to the default constructor.
     */
    private Fragment instantiateDefault(ClassLoader loader, String className) {
        Log.w("DaggerFragmentFactory", "No provider found for class: " + className + ". Using default constructor");
        return super.instantiate(loader, className);
    }

    @Override
    public Fragment instantiate(ClassLoader loader, String className) {
        Class<? extends Fragment> clazz = FragmentFactory.loadFragmentClass(loader, className);
        // Lookup is by exact class only, so a provider registered for a subclass or superclass
        // does not match.
        Provider<Fragment> creator = creators.get(clazz);
        if (creator == null) {
            return instantiateDefault(loader, className);
        }
        try {
            return creator.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
