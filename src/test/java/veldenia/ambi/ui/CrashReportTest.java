package veldenia.ambi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.os.Environment;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import veldenia.ambi.TestApp;
import veldenia.ambi.util.UiUtils;

/**
 * A crash report the last run left behind goes to the cloud stand-in with the init request of
 * the next start, once: the app forgets it when the init has its reply.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @After
    public void closeApp() {
        TestApp.close();
    }

    @Test
    public void aCrashReportIsSentWithTheNextInitOnce() throws Exception {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "regent");
        dir.mkdirs();
        UiUtils.writeFile(new File(dir, "crash"), "uncaught exception".getBytes());
        Casa casa = TestApp.startWithHosts();
        TestApp.await(() -> !casa.hasCrashReport());

        assertEquals(List.of("uncaught exception"), TestApp.cloud.crashes);
        assertFalse(casa.hasCrashReport());
    }

    /** A restart's crash handler passes a crash on to the handler the app found, not to the first start's. */
    @Test
    public void aRestartDoesNotWrapTheFirstStartsCrashHandler() {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.UncaughtExceptionHandler system = (thread, ex) -> { };
        Thread.setDefaultUncaughtExceptionHandler(system);
        try {
            TestApp.startWithHosts();
            TestApp.restart();
            CrashHandler handler = (CrashHandler) Thread.getDefaultUncaughtExceptionHandler();
            assertSame(system, handler.previousHandler);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
