package veldenia.ambi.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static veldenia.ambi.TestApp.tap;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import standin.hue.HueBridge;
import veldenia.ambi.TestApp;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Unit;
import veldenia.ambi.ui.Casa;
import veldenia.regent.R;

/**
 * A Hue bridge (the stand-in) paired from the scanner page: Nearby devices lists it, pairing asks
 * until its link button is pressed and makes a network whose lights show in the lamp grid, a tap
 * on a lamp sends its new state to the bridge, and the network is still there after a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class HueGatewayPageTest {

    @After
    public void closeApp() {
        TestApp.close();
    }

    @Test
    public void aBridgePairedFromTheScannerPageShowsItsLightsAndKeepsItsNetwork() throws InterruptedException {
        Casa casa = TestApp.start();
        HueBridge bridge = TestApp.startHue(casa);
        tap(casa, R.id.devices);
        ListView bridges = casa.findViewById(R.id.device_gateways);
        TestApp.await(() -> bridges.isShown() && bridges.getChildCount() > 0);
        bridges.performItemClick(bridges.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        DialogFragment menu = (DialogFragment) casa.getSupportFragmentManager().findFragmentByTag("GatewayMenu");
        tap(menu.getDialog().findViewById(R.string.btn_pairGateway));
        tap(casa, R.id.hue_pair);
        // The page asks once a second; the bridge refuses until its link button is pressed.
        ProgressBar asked = casa.findViewById(R.id.hue_progress);
        TestApp.await(() -> asked.getProgress() > 1);
        assertTrue(casa.getDomain().getNetworks().isEmpty());

        bridge.pressLinkButton();
        TestApp.await(() -> casa.getDomain().getNetworks().size() == 1);
        Network2 network = casa.getDomain().getNetworks().get(0);
        TestApp.await(() -> network.getUnits().size() == 2 && network.findUnitById(1001).isOnline());
        Unit desk = network.findUnitById(1001);
        TestApp.idle(casa);
        assertEquals(2, network.getRootCell().copyChildList().size());
        View lamp = GridItems.lamp(casa.findViewById(R.id.unit_grid), desk);

        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            lamp.dispatchTouchEvent(MotionEvent.obtain(down, down, action, lamp.getWidth() / 2f, lamp.getHeight() / 2f, 0));
        }
        // The tap counts once the double-tap time is over.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        TestApp.idle(casa);
        TestApp.await(() -> bridge.state(1).optBoolean("on"));
        assertEquals(255, bridge.state(1).optInt("bri"));
        assertEquals(false, bridge.state(2).optBoolean("on"));

        // The network is saved 3 s after its last change.
        File saved = new File(casa.getDomain().getDataDirectory(), "place" + network.getPlaceIndex() + "/network.json");
        TestApp.await(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            TestApp.idle(casa);
            return saved.exists();
        });
        TestApp.close();
        Casa again = TestApp.start();
        assertEquals(1, again.getDomain().findNetworksByHueMac("001788aabbcc").size());
    }
}
