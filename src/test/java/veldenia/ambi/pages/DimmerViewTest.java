package veldenia.ambi.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import veldenia.ambi.TestApp;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Unit;
import veldenia.ambi.ui.Casa;

/**
 * A sideways swipe over a lamp in the grid dims it: the level follows the finger while the dimmer
 * sheet shows, and the sheet goes when the finger lifts.
 */
@RunWith(RobolectricTestRunner.class)
public class DimmerViewTest {

    @After
    public void closeApp() {
        TestApp.close();
    }

    @Test
    public void aSwipeOverALampSetsItsLevel() throws InterruptedException {
        Casa casa = TestApp.start();
        Network2 demo = TestApp.openDemo(casa);
        Unit hall = demo.findUnitById(4);
        assertEquals(0, hall.getRange(), 0);
        View lamp = GridItems.lamp(casa.getWindow().getDecorView(), hall);

        lamp.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 50, 0));
        float last = 0;
        for (int i = 1; i <= 10; i++) {
            lamp.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, MotionEvent.ACTION_MOVE, 10 + i * 20, 50, 0));
            ShadowLooper.idleMainLooper();
            assertTrue(DimmerView.isShowing());
            // The dimmer's own looper thread starts as it shows; the moves before it are replayed then.
            // The level is set on that thread, so its queue is drained before the level is read.
            DimmerView dimmer = casa.getUi().getActiveSheet();
            TestApp.await(() -> dimmer.handler != null);
            CountDownLatch applied = new CountDownLatch(1);
            dimmer.handler.post(applied::countDown);
            assertTrue(applied.await(5, TimeUnit.SECONDS));
            assertTrue(hall.getRange() >= last);
            last = hall.getRange();
        }
        lamp.dispatchTouchEvent(MotionEvent.obtain(0, 220, MotionEvent.ACTION_UP, 210, 50, 0));
        ShadowLooper.idleMainLooper();

        assertTrue(last > 0.3f);
        assertEquals(last, hall.getRange(), 0);
        assertNull(casa.getUi().getActiveSheet());
    }
}
