package veldenia.ambi.di.dagger.factory;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Provider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import veldenia.ambi.ui.CasaViewModel;
import veldenia.ambi.ui.CasaViewModelFactory;

@RunWith(RobolectricTestRunner.class)
public class FactoriesTest {

    public static class PlainFragment extends Fragment {
    }

    @Test
    public void fragmentFactoryUsesTheProviderOrTheDefaultConstructor() {
        Fragment given = new Fragment();
        Map<Class<? extends Fragment>, Provider<Fragment>> creators = new HashMap<>();
        creators.put(Fragment.class, () -> given);
        DaggerFragmentFactory factory = new DaggerFragmentFactory(creators);
        ClassLoader loader = getClass().getClassLoader();

        assertSame(given, factory.instantiate(loader, Fragment.class.getName()));
        assertTrue(factory.instantiate(loader, PlainFragment.class.getName()) instanceof PlainFragment);
    }

    @Test
    public void viewModelFactoryFallsBackToASubclassProvider() {
        Map<Class<? extends ViewModel>, Provider<ViewModel>> creators = new HashMap<>();
        creators.put(CasaViewModel.class, CasaViewModelFactory.getInstance()::get);
        ViewModelFactory factory = new ViewModelFactory(creators);

        assertTrue(factory.create(ViewModel.class) instanceof CasaViewModel);
    }

    @Test(expected = IllegalArgumentException.class)
    public void viewModelFactoryRejectsAnUnknownClass() {
        new ViewModelFactory(Collections.emptyMap()).create(CasaViewModel.class);
    }
}
