package veldenia.ambi.di.dagger.factory;

import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import veldenia.ambi.TestApp;
import veldenia.ambi.pages.AboutPage;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.ui.main.devices.view.DeviceRootFragment;

@RunWith(RobolectricTestRunner.class)
public class FactoriesTest {

    @After
    public void closeApp() {
        TestApp.close();
    }

    /**
     * Casa's fragment manager builds fragments with the Dagger graph's factory: through the
     * graph's provider (DeviceRootFragment has no default constructor), else the default one.
     */
    @Test
    public void fragmentFactoryUsesTheProviderOrTheDefaultConstructor() {
        Casa casa = TestApp.start();
        FragmentFactory factory = casa.getSupportFragmentManager().getFragmentFactory();
        ClassLoader loader = casa.getClassLoader();

        assertTrue(factory instanceof DaggerFragmentFactory);
        assertTrue(factory.instantiate(loader, DeviceRootFragment.class.getName()) instanceof DeviceRootFragment);
        assertTrue(factory.instantiate(loader, AboutPage.class.getName()) instanceof AboutPage);
    }
}
