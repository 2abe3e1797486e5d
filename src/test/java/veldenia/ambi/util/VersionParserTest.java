package veldenia.ambi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import veldenia.ambi.TestApp;
import veldenia.ambi.ui.Casa;

@RunWith(RobolectricTestRunner.class)
public class VersionParserTest {

    @After
    public void closeApp() {
        TestApp.close();
    }

    @Test
    public void updateNoticeShowsOnlyForANewerAppVersion() throws Exception {
        Casa casa = TestApp.start();
        // The app's versions are build dates, like its fallback version.
        shadowOf(casa.getPackageManager()).getInternalMutablePackageInfo(casa.getPackageName()).versionName = "20190705";

        assertFalse(casa.getUi().showUpdateDialog(new JSONObject().put("version", "20181231")));
        assertTrue(casa.getUi().showUpdateDialog(new JSONObject().put("version", "20200101")));
    }

    @Test
    public void dottedVersionsCompareByNumberAndIgnoreText() {
        assertTrue(VersionParser.parse("2.9") < VersionParser.parse("2.10.1"));
        assertTrue(VersionParser.parse("1.2.1500") < VersionParser.parse("1.3"));
        assertEquals(VersionParser.parse("2.1.0"), VersionParser.parse("2.1"));
        assertEquals(VersionParser.parse("1.2"), VersionParser.parse("v1.2-beta"));
        assertEquals(0, VersionParser.parse(null));
    }
}
