package veldenia.ambi.pages;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static veldenia.ambi.TestApp.tap;

import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import veldenia.ambi.TestApp;
import veldenia.ambi.ui.Casa;
import veldenia.regent.R;

/**
 * More, About shows the server's about pages for this platform and vendor; Back closes them.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutPageTest {

    @After
    public void closeApp() {
        TestApp.close();
    }

    @Test
    public void aboutShowsTheAboutPagesOfThisPlatform() {
        Casa casa = TestApp.start();
        TestApp.openDemo(casa);
        tap(casa, R.id.tab_more);
        tap(casa, R.id.more_about);

        WebView web = casa.findViewById(R.id.about);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(casa.getCloudConnector().getBaseUrl() + "/about/?l="));
        assertTrue(url, url.endsWith("&platform=android&vendor=" + casa.getDomain().getVendorId()));

        tap(casa, "back");
        assertTrue(casa.getUi().getCurrentPage() instanceof MorePage);
    }
}
