package veldenia.ambi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import veldenia.ambi.TestApp;
import veldenia.ambi.pages.PopupFragment;
import veldenia.ambi.ui.Casa;
import veldenia.regent.R;

/**
 * UiUtils.closePage and the names that do the same, as the pages call them, inside a popup on a
 * large screen (a phone page's Back is in the page tests, e.g. AboutPageTest).
 */
@RunWith(RobolectricTestRunner.class)
public class PageNavigationTest {

    @After
    public void closeApp() {
        TestApp.close();
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void backInsideAPopupClosesThePageThenThePopup() {
        Casa casa = TestApp.start();
        TestApp.tap(casa, R.id.networks);
        PopupFragment popup = (PopupFragment) casa.fragmentManager().findFragmentByTag("showNetworks");
        assertTrue(popup.isPopup());

        casa.getUi().showNetworks(null, popup);
        ShadowLooper.idleMainLooper();
        PopupFragment inner = (PopupFragment) popup.getChildManager().findFragmentByTag("showNetworks");
        assertTrue(inner.isVisible());

        View back = new View(casa);
        back.setTag("back");
        inner.onClick(back);
        ShadowLooper.idleMainLooper();
        assertFalse(inner.isAdded());
        assertTrue(popup.isVisible());
        assertEquals(1, casa.fragmentManager().getBackStackEntryCount());

        // The popup's own back closes the popup, which is its own parent.
        popup.onClick(back);
        ShadowLooper.idleMainLooper();
        assertFalse(popup.isAdded());
        assertEquals(0, casa.fragmentManager().getBackStackEntryCount());
    }
}
