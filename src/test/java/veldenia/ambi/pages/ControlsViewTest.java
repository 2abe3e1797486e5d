package veldenia.ambi.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import veldenia.ambi.TestApp;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Unit;
import veldenia.ambi.ui.Casa;
import veldenia.regent.R;

/**
 * A long press on a lamp in the grid opens its controls: dragging the level bar sets the lamp's
 * level, and a tap beside the controls closes them.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlsViewTest {

    @After
    public void closeApp() {
        TestApp.close();
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
    }

    @Test
    public void draggingTheLevelBarSetsTheLampsLevel() {
        Casa casa = TestApp.start();
        Network2 demo = TestApp.openDemo(casa);
        Unit hall = demo.findUnitById(4);
        assertEquals(0, hall.getRange(), 0);

        View lamp = GridItems.lamp(casa.getWindow().getDecorView(), hall);
        touch(lamp, MotionEvent.ACTION_DOWN, 10);
        lamp.performLongClick();
        ShadowLooper.idleMainLooper();
        ControlsView controls = (ControlsView) casa.getUi().getCurrentPage();
        SeekBar level = controls.getView().findViewById(R.id.device_control_level);
        touch(level, MotionEvent.ACTION_DOWN, level.getWidth() / 4f);
        touch(level, MotionEvent.ACTION_MOVE, level.getWidth() / 2f);
        touch(level, MotionEvent.ACTION_MOVE, level.getWidth() * 0.9f);
        touch(level, MotionEvent.ACTION_UP, level.getWidth() * 0.9f);
        ShadowLooper.idleMainLooper();
        assertTrue(level.getProgress() > 800);
        assertEquals(level.getProgress() / 1000f, hall.getRange(), 1 / 255f);

        TestApp.tap(controls.getView());
        assertTrue(controls.isViewHidden());
    }
}
