package veldenia.ambi.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import veldenia.ambi.TestApp;
import veldenia.ambi.model.Fixture;
import veldenia.ambi.model.FixtureControl;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Unit;
import veldenia.ambi.ui.Casa;
import veldenia.regent.R;

@RunWith(RobolectricTestRunner.class)
public class FixtureControlViewTest {

    @After
    public void closeApp() {
        TestApp.close();
    }

    /** A group's white row sets the white channel and leaves the dimmers where they are. */
    @Test
    public void groupWhiteRowLeavesTheDimmers() throws Exception {
        Casa casa = TestApp.start();
        Network2 demo = TestApp.openDemo(casa);
        Unit reading = demo.findUnitById(3);
        reading.setFixture(Fixture.fromJson(new JSONObject("{\"id\":103,\"stateLength\":2,\"controls\":["
                + "{\"type\":\"dimmer\",\"length\":8},{\"type\":\"white\",\"length\":8}]}"), casa));
        FixtureControl dimmer = reading.getFixture().getDimmerControl();
        FixtureControl white = reading.getFixture().getWhiteControl();
        View row = casa.getLayoutInflater().inflate(white.getLayouts()[0], null);
        new FixtureControlView(null, white, row, demo.findCellById(2), false, casa);

        row.findViewById(R.id.device_control_plus).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(white.packValue(reading.getState()) > 0x80);
        assertEquals(0xff, dimmer.packValue(reading.getState()));
    }

    /** After a press on + in a lamp's controls, a change of the lamp from elsewhere still shows on its level bar. */
    @Test
    public void levelBarShowsALaterChangeFromElsewhere() {
        Casa casa = TestApp.start();
        Network2 demo = TestApp.openDemo(casa);
        Unit hall = demo.findUnitById(4);
        View lamp = GridItems.lamp(casa.getWindow().getDecorView(), hall);
        long now = SystemClock.uptimeMillis();
        lamp.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, lamp.getHeight() / 2f, 0));
        lamp.performLongClick();
        ShadowLooper.idleMainLooper();
        View controls = casa.getUi().getCurrentPage().getView();
        controls.findViewById(R.id.device_control_plus).performClick();
        TestApp.idle(casa);

        hall.setLevel(0.5f);
        TestApp.idle(casa);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        SeekBar level = controls.findViewById(R.id.device_control_level);
        assertEquals(0.5f, hall.getRange(), 0.01f);
        assertEquals(hall.getRange(), level.getProgress() / 1000f, 0.002f);
    }
}
