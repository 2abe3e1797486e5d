package veldenia.ambi.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static veldenia.ambi.TestApp.tap;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.vision.barcode.Barcode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

import standin.nfc.NfcTag;
import veldenia.ambi.TestApp;
import veldenia.ambi.model.ActionParameter;
import veldenia.ambi.model.ControlActionType;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Scene2;
import veldenia.ambi.model.Unit;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

/**
 * More, Switches: a battery-free switch joins the demo network by its NFC tag on a phone with NFC
 * and by the code printed on it on a phone without; it takes the catalog's switch, shows in the
 * list, and its buttons can recall a scene.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NfcTag.Technology.class)
public class SwitchListPageTest {

    private static final String KEY = "00112233445566778899aabbccddeeff";

    private Casa casa;
    private Network2 demo;

    @After
    public void closeApp() {
        TestApp.close();
    }

    /** Opens More, Switches of the demo network and taps its add button. */
    private void addSwitch() {
        demo = TestApp.openDemo(casa);
        tap(casa, R.id.tab_more);
        tap(casa, R.id.more_wallswitches);
        tap(casa, R.id.empty_wallswitch_button);
    }

    /** Opens More, Switches of the demo network, adds the switch with this printed code and returns it. */
    private Unit addSwitchByCode(String printed) {
        casa = TestApp.start();
        addSwitch();
        scan(printed);
        return shownSwitch();
    }

    /** The code scanner the add button started reads this printed code. */
    private void scan(String printed) {
        ShadowActivity.IntentForResult scan = shadowOf(casa).getNextStartedActivityForResult();
        Barcode code = new Barcode();
        code.displayValue = printed;
        // The scanner answers CommonStatusCodes.SUCCESS (0).
        shadowOf(casa).receiveResult(scan.intent, 0, new Intent().putExtra("Barcode", code));
        TestApp.idle(casa);
    }

    /** The switch the network holds, shown in the list that came back. */
    private Unit shownSwitch() {
        TestApp.idle(casa);
        assertEquals(1, demo.getSwitches(true).size());
        Unit unit = demo.getSwitches(true).get(0);
        assertTrue(casa.getUi().getCurrentPage() instanceof SwitchListPage);
        assertTrue(casa.getWindow().getDecorView().findViewWithTag(unit).isShown());
        assertEquals("PTM215B", unit.getFixture().getModel());
        assertEquals(4, unit.getChannels().size());
        return unit;
    }

    @Test
    public void aSwitchReadFromItsTagShowsAndItsButtonRecallsAScene() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        casa = TestApp.start();
        shadowOf(casa.getNfcAdapter()).setEnabled(true);
        addSwitch();
        NfcTag tag = new NfcTag(new byte[] {4, 1, 2, 3, 4, 5, 6}, new byte[] {0, 0, (byte) 0xE2, 0x15}, 64);
        // Page 8 holds the switch id, page 9 its sequence counter, pages 16 to 19 its key.
        tag.write(8, new byte[] {0, 0, (byte) 0xA1, (byte) 0xB2, 0, 0, 0, 5});
        tag.write(16, UiUtils.hexToBytes(KEY));
        Intent found = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag.tag());
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(casa, found);

        Unit unit = shownSwitch();
        assertEquals(KEY, unit.getSecurityKey());
        // The tag is marked as taken.
        assertEquals(1, tag.read(10)[1]);

        Scene2 evening = demo.findSceneById(2);
        tap(casa, unit);
        tap(casa, unit.getChannels().get(0));
        tap(casa, R.id.unit_control_type);
        tap(casa, ControlActionType.ControlActionTypeControlScene);
        tap(casa, ActionParameter.ActionParameterScene);
        tap(casa, evening);
        tap(casa, "done");
        tap(casa, "done");
        assertEquals(Collections.singletonList(evening), unit.getSwitchConfig().findSwitch(0, false).getScenes());
    }

    /** The 8-digit id of the code follows the PTM 215B prefix E2 15 in the switch's address, its serial number. */
    @Test
    public void withoutNfcASwitchJoinsByItsPrintedCode() {
        Unit unit = addSwitchByCode("PTM215BIDA1B2C3D4OOB" + KEY);
        assertEquals(KEY, unit.getSecurityKey());

        tap(casa, unit);
        tap(casa, R.id.lamp_vendor_serial);
        assertEquals("E215A1B2C3D4", ((TextView) casa.findViewById(R.id.lamp_details_vendor)).getText().toString());
    }

    /** A code whose id is not 8 or 12 hex digits, or whose model the catalog lacks, adds no switch. */
    @Test
    public void aCodeWithAWrongIdOrModelIsRefused() {
        casa = TestApp.start();
        addSwitch();
        int units = demo.getUnits().size();
        scan("PTM215BIDA1B2C3D4EOOB" + KEY);
        assertTrue(demo.getSwitches(true).isEmpty());
        tap(casa, R.id.empty_wallswitch_button);
        scan("PTM999IDA1B2C3D4OOB" + KEY);

        assertEquals(units, demo.getUnits().size());
    }

    /** Extended network: a scene set on one button leaves another button's scene as it was. */
    @Test
    public void aButtonsSceneLeavesTheOtherButtonsScene() {
        Unit unit = addSwitchByCode("PTM215BIDA1B2C3D4OOB" + KEY);
        Scene2 bright = demo.findSceneById(1);
        Scene2 evening = demo.findSceneById(2);
        tap(casa, unit);
        for (int button : new int[] {1, 0}) {
            tap(casa, unit.getChannels().get(button));
            tap(casa, R.id.unit_control_type);
            tap(casa, ControlActionType.ControlActionTypeControlScene);
            tap(casa, ActionParameter.ActionParameterScene);
            tap(casa, button == 1 ? evening : bright);
            tap(casa, "done");
            tap(casa, "done");
        }

        assertEquals(Collections.singletonList(evening), unit.getSwitchConfig().findSwitch(1, false).getScenes());
        assertEquals(Collections.singletonList(bright), unit.getSwitchConfig().findSwitch(0, false).getScenes());
    }
}
