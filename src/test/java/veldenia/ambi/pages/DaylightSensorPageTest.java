package veldenia.ambi.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import veldenia.ambi.TestApp;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Unit;
import veldenia.ambi.ui.Casa;
import veldenia.regent.R;

/**
 * A daylight sensor's page: a measured value entered through Calibrate sets the sensor's
 * calibration once Done is tapped, also after the screen went off and on. The sensor is the
 * EMDCB the Sensors page adds from its NFC tag (its tag's code), in the demo network; the page
 * opens as the unit page's daylight row opens it (that page itself fails on such a sensor,
 * which has no smart switch).
 */
@RunWith(RobolectricTestRunner.class)
public class DaylightSensorPageTest {

    private Casa casa;
    private Unit sensor;

    @After
    public void closeApp() {
        TestApp.close();
    }

    @Before
    public void openSensorPage() {
        casa = TestApp.start();
        Network2 demo = TestApp.openDemo(casa);
        demo.addDeviceByCode("EMDCBIDA1B2C3D4OOB00000000000000000000000000000000", 0, null, true);
        sensor = demo.getSensors(true).get(0);
        DaylightSensorPage page = (DaylightSensorPage) casa.getUi().showPage("DaylightSensorPage", DaylightSensorPage.class, true, true, null, null, null);
        page.setUnit(sensor);
        TestApp.idle(casa);
    }

    /** Calibrate, the measured value typed, OK. */
    private void enterMeasuredValue(String lux) {
        TestApp.tap(casa, R.id.daylight_calibrate);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) casa.getSupportFragmentManager().findFragmentByTag("enterCalibrationValue")).getDialog();
        ((EditText) dialog.findViewById(R.id.scene_name)).setText(lux);
        TestApp.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void doneSavesTheEnteredCalibration() {
        // The sensor reads 0 lux, so 300 measured is an offset of 300.
        enterMeasuredValue("300");
        TestApp.tap(casa, "done");
        assertEquals(300, sensor.getDaylight().getCalibration());
        assertTrue(casa.getUi().getCurrentPage() instanceof UnitGridPage);
    }

    @Test
    public void doneSavesTheCalibrationAfterTheScreenWentOffAndOn() {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(casa);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(casa);
        TestApp.idle(casa);
        enterMeasuredValue("300");
        TestApp.tap(casa, "done");
        assertEquals(300, sensor.getDaylight().getCalibration());
    }
}
