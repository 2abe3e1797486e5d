package veldenia.ambi.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static veldenia.ambi.TestApp.tap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import veldenia.ambi.TestApp;
import veldenia.ambi.ui.Casa;
import veldenia.regent.R;

import java.util.concurrent.TimeUnit;

/**
 * App settings, Language lists "use default" and the app's languages; picking one makes it the
 * app's language and starts the app over at the scanner page.
 */
@RunWith(RobolectricTestRunner.class)
public class ListSelectPageTest {

    @After
    public void closeApp() {
        TestApp.close();
    }

    @Test
    public void aPickedLanguageBecomesTheAppsLanguage() {
        Casa casa = TestApp.start();
        TestApp.openDemo(casa);
        // The lamp grid's first-use hint covers the screen 500 ms after the demo opens; a user
        // puts it away first.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        TestApp.idle(casa);
        tap(casa, R.id.help_container);
        tap(casa, R.id.tab_more);
        tap(casa, R.id.more_app_settings);
        tap(casa, R.id.select_language);
        assertTrue(casa.getUi().getCurrentPage() instanceof ListSelectPage);

        tap(casa, Integer.valueOf(1));
        assertEquals("en", casa.getDomain().getUiLanguage());
        assertTrue(casa.getUi().getCurrentPage() instanceof ScannerFragment);
    }
}
