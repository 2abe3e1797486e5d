/*
 * Creates ViewModel instances for the lifecycle library from a class-keyed map of providers. An
 * exact key match is tried first, then the first registered class that is a subtype of the
 * requested one. A provider failure is rethrown as a RuntimeException, and a class with no match
 * is rejected with IllegalArgumentException.
 */
package veldenia.ambi.di.dagger.factory;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.util.Iterator;
import java.util.Map;

import javax.inject.Provider;

public class ViewModelFactory implements ViewModelProvider.Factory {
    private final Map<Class<? extends ViewModel>, Provider<ViewModel>> creators;

    public ViewModelFactory(Map<Class<? extends ViewModel>, Provider<ViewModel>> map) {
        this.creators = map;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> cls) {
        Provider<ViewModel> creator = this.creators.get(cls);
        if (creator == null) {
            // Fall back to a provider registered for a subclass of the requested class
            Iterator<Map.Entry<Class<? extends ViewModel>, Provider<ViewModel>>> it = this.creators.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Class<? extends ViewModel>, Provider<ViewModel>> next = it.next();
                // Example: asking for BaseVm when only LoginVm, a subclass of BaseVm, is
                // registered picks LoginVm's provider. With several matching subtypes, the winner
                // depends on the map's iteration order.
                if (cls.isAssignableFrom(next.getKey())) {
                    creator = next.getValue();
                    break;
                }
            }
        }
        if (creator != null) {
            try {
                return (T) creator.get();
            } catch (Exception e2) {
                throw new RuntimeException(e2);
            }
        } else {
            throw new IllegalArgumentException("unknown model class " + cls);
        }
    }
}
