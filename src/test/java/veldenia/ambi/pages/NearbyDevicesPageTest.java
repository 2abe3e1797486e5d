package veldenia.ambi.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.cloud.CloudServer;
import standin.lamp.Lamp;
import veldenia.ambi.TestApp;
import veldenia.ambi.gateway.bluetooth.CpuType;
import veldenia.ambi.model.Beacon;
import veldenia.ambi.model.ControlPriority;
import veldenia.ambi.model.MacAddress;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Scene2;
import veldenia.ambi.model.SceneMember;
import veldenia.ambi.model.Unit;
import veldenia.ambi.ui.Casa;
import veldenia.regent.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

/**
 * Scanner page, Nearby devices, with stand-in lamps: a lamp's menu identifies it, pairs it into a
 * new network, unpairs it and updates its firmware, each from the lamp's row; the network's iBeacon
 * scene is set when its beacon is near; the lamps paired into a network are controlled in its grid.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyDevicesPageTest {

    private static final String ONE = "A0:B1:C2:D3:E4:01";
    private static final String TWO = "A0:B1:C2:D3:E4:02";
    private Casa casa;

    @After
    public void closeApp() {
        TestApp.close();
    }

    /** Lets the app run, frames included, until done holds (at most 20 s). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        TestApp.awaitFrames(done);
        assertTrue(done.getAsBoolean());
    }

    /** The shown row of the lamp with this address, once its fixture record is known. */
    private View row(String address) {
        ListView list = casa.findViewById(R.id.device_lamps);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            DeviceCell cell = (DeviceCell) list.getChildAt(i).getTag();
            if (cell.getDevice().getGatewayModel().equals(MacAddress.parse(address)) && cell.getDevice().getScene().isLoaded()) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private String status(String address) {
        View row = row(address);
        return row == null ? "" : ((TextView) row.findViewById(R.id.lamp_status)).getText().toString();
    }

    /** Taps the lamp's row, then the item of the menu it opens. */
    private void choose(String address, int item) throws InterruptedException {
        await(() -> row(address) != null);
        ListView list = casa.findViewById(R.id.device_lamps);
        list.performItemClick(row(address), list.getPositionForView(row(address)), 0);
        ShadowLooper.idleMainLooper();
        TestApp.tap(((DialogFragment) casa.getSupportFragmentManager().findFragmentByTag("DeviceMenu")).getDialog().findViewById(item));
    }

    /** Pair to... > + > Regular, named, Save: the lamp pairs into the new network. */
    private Network2 pairIntoNewNetwork(String address, String name) throws InterruptedException {
        choose(address, R.string.btn_pairToSelect);
        TestApp.tap(casa, R.id.networks_add);
        TestApp.tap(((DialogFragment) casa.getSupportFragmentManager().findFragmentByTag("SelectNetworkType")).getDialog().findViewById(R.string.devices_firmwareRegular));
        ((EditText) casa.findViewById(R.id.network_page_name)).setText(name);
        TestApp.tap(casa, "save");
        await(() -> status(address).equals("@" + name));
        return casa.getDomain().getNetworksSnapshot().get(0);
    }

    /** Scenes > Edit > Add, a regular scene with this name, Select all, Done, Done: the scene of all the open network's lamps. */
    private Scene2 makeScene(Network2 network, String name) {
        TestApp.tap(casa, R.id.tab_scenes);
        TestApp.tap(casa, "edit");
        TestApp.tap(casa, "add");
        RecyclerView types = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list_view);
        ((EditText) types.findViewById(R.id.scene_name)).setText(name);
        TestApp.tap(types.getChildAt(1));
        // The scene page opens 100 ms later, through the domain's handler.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        TestApp.idle(casa);
        TestApp.tap(((ActionMenuView) casa.findViewById(R.id.toolbar)).getMenu().findItem(R.id.scene_select_all).getActionView());
        TestApp.tap(casa, "done");
        TestApp.tap(casa, "done");
        return network.getSceneByName(name);
    }

    /**
     * The lamp has this level and the app's unit shows it from the lamp's report (a report, unlike
     * a change made in the app, sets no manual priority), so no older report is on its way.
     */
    private static boolean reported(Lamp lamp, Unit unit, int level) {
        return lamp.getLevel() == level && Math.round(unit.getRange() * 255) == level
                && unit.getControlPriority() != ControlPriority.ControlPriorityManual.getValue();
    }

    private void openNearbyDevices(String cloudUrl) {
        casa = cloudUrl != null ? TestApp.start(cloudUrl) : TestApp.start();
        TestApp.tap(casa, R.id.devices);
    }

    @Test
    public void identifyBlinksTheLampUntilTheMessageIsCancelled() throws Exception {
        Lamp lamp = new Lamp(ONE, 100, 0x1900);
        openNearbyDevices(null);
        choose(ONE, R.string.btn_identifyDevice);
        await(() -> casa.getSupportFragmentManager().findFragmentByTag("StartBlinker") != null);
        assertEquals(60, lamp.getBlinkSeconds());
        AlertDialog message = (AlertDialog) ((DialogFragment) casa.getSupportFragmentManager().findFragmentByTag("StartBlinker")).getDialog();
        assertEquals(casa.getString(R.string.devices_blinkingMessage), ((TextView) message.findViewById(android.R.id.message)).getText().toString());

        TestApp.tap(message.getButton(DialogInterface.BUTTON_NEGATIVE));
        await(() -> lamp.getBlinkSeconds() == 0);
    }

    @Test
    public void pairingTwoLampsIntoANewNetworkMakesThemItsUnits() throws Exception {
        Lamp one = new Lamp(ONE, 100, 0x1900);
        Lamp two = new Lamp(TWO, 100, 0x1900);
        openNearbyDevices(null);
        Network2 home = pairIntoNewNetwork(ONE, "Home");
        choose(TWO, R.string.btn_pairToSelect);
        TestApp.tap(casa, home);
        await(() -> status(TWO).equals("@Home"));

        // The lamps took the network's 48-bit id and advertise it with their unit ids.
        assertEquals(Long.parseLong(home.getUuidValue(), 16), one.getNetworkId());
        assertEquals(one.getNetworkId(), two.getNetworkId());
        Unit first = home.findUnitByAddress(MacAddress.parse(ONE));
        Unit second = home.findUnitByAddress(MacAddress.parse(TWO));
        assertEquals(one.getUnitId(), first.getDeviceId());
        assertEquals(two.getUnitId(), second.getDeviceId());
        assertTrue(first.getDeviceId() != second.getDeviceId());
        // The unit knows its lamp's CPU from the lamp's advertisement.
        assertEquals(CpuType.CPU_nRF52, second.getCpuType());
    }

    @Test
    public void unpairTakesTheLampOutOfItsNetwork() throws Exception {
        Lamp lamp = new Lamp(ONE, 100, 0x1900);
        openNearbyDevices(null);
        Network2 home = pairIntoNewNetwork(ONE, "Home");

        choose(ONE, R.string.btn_unpair);
        await(() -> status(ONE).equals(casa.getString(R.string.devices_stateUnpaired)));
        assertEquals(0, lamp.getNetworkId());
        assertNull(home.findUnitByAddress(MacAddress.parse(ONE)));
    }

    @Test
    public void firmwareUpdateSendsTheCloudsImageAndTheLampRunsIt() throws Exception {
        TestApp.cloud = CloudServer.start();
        TestApp.cloud.firmware.put("firmware", firmwareImage(0x1a00));
        Lamp lamp = new Lamp(ONE, 100, 0x1900);
        openNearbyDevices(TestApp.cloud.url());
        pairIntoNewNetwork(ONE, "Home");

        choose(ONE, R.string.btn_updateFirmware);
        await(() -> casa.findViewById(R.id.update_start).getAlpha() == 1);
        TextView state = casa.findViewById(R.id.update_status);
        TestApp.tap(casa, R.id.update_start);
        await(() -> state.getText().toString().equals(casa.getString(R.string.update_stateSucceeded)));
        assertEquals(0x1a00, lamp.getFirmware());
    }

    /**
     * A scene made on the Scenes page of a network made here, picked in Network setup > iBeacon
     * (its rows show after the Feedback command #beacon): the beacon near enough sets it through
     * the network's Bluetooth gateway.
     */
    @Test
    public void aNearBeaconSetsTheNetworksBeaconScene() throws Exception {
        Lamp lamp = new Lamp(ONE, 100, 0x1900);
        openNearbyDevices(null);
        Network2 home = pairIntoNewNetwork(ONE, "Home");
        TestApp.tap(casa, "back");
        TestApp.tap(casa, R.id.networks);
        TestApp.tap(casa, home);
        Scene2 night = makeScene(home, "Night");
        TestApp.tap(casa, R.id.tab_more);
        TestApp.tap(casa, R.id.more_app_settings);
        TestApp.tap(casa, R.id.setting_feedback);
        ((EditText) casa.findViewById(R.id.feedback_message)).setText("#beacon");
        TestApp.tap(casa, "send");
        TestApp.tap(casa, "back");
        TestApp.tap(casa, "back");
        TestApp.tap(casa, R.id.more_network_setup);
        TestApp.tap(casa, R.id.setup_beacon_view);
        TestApp.tap(casa, R.id.beacon_enabled);
        TestApp.tap(casa, R.id.beacon_scene);
        TestApp.tap(casa, night);
        TestApp.tap(casa, "done");
        TestApp.tap(casa, "done");
        assertEquals(0, lamp.getScene());

        Beacon beacon = home.getBeaconConfig().getBeacon();
        lamp.beacon(UUID.fromString(beacon.getUuid()), beacon.getMajor(), beacon.getMinor(), -65);
        await(() -> lamp.getScene() == night.getSceneId());
    }

    /**
     * Two lamps paired into a new network Home; back on the scanner page the app opens Home, the
     * one network in reach, whose Bluetooth gateway (one of the lamps) reports both lamps online.
     * A tap on a lamp's cell switches it off and on, its controls (long press) set its level, and a
     * scene made in Home keeps the lamps' levels and sets them again: each reaches the lamps.
     */
    @Test
    public void aNetworkMadeByPairingControlsItsLamps() throws Exception {
        Lamp one = new Lamp(ONE, 100, 0x1900);
        Lamp two = new Lamp(TWO, 100, 0x1900);
        openNearbyDevices(null);
        Network2 home = pairIntoNewNetwork(ONE, "Home");
        choose(TWO, R.string.btn_pairToSelect);
        TestApp.tap(casa, home);
        await(() -> status(TWO).equals("@Home"));
        TestApp.tap(casa, "back");
        await(() -> casa.getUi().getCurrentPage() instanceof UnitGridPage);
        assertSame(home, casa.getDomain().getSelectedNetwork());
        Unit first = home.findUnitByAddress(MacAddress.parse(ONE));
        Unit second = home.findUnitByAddress(MacAddress.parse(TWO));
        await(() -> first.isOnline() && second.isOnline());

        View cell = GridItems.lamp(casa.getWindow().getDecorView(), first);
        GridItems.touch(cell, 1);
        await(() -> reported(one, first, 0));
        GridItems.touch(cell, 1);
        await(() -> reported(one, first, 255));
        // A long press on the cell opens the lamp's controls, where the level bar is dragged.
        long now = SystemClock.uptimeMillis();
        cell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, cell.getHeight() / 2f, 0));
        cell.performLongClick();
        ShadowLooper.idleMainLooper();
        ControlsView controls = (ControlsView) casa.getUi().getCurrentPage();
        SeekBar bar = controls.getView().findViewById(R.id.device_control_level);
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.9f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, bar.getWidth() * 0.7f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, bar.getWidth() * 0.6f, y, 0));
        int progress = bar.getProgress();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() * 0.6f, y, 0));
        ShadowLooper.idleMainLooper();
        // The level the bar ended at reaches the lamp, and the lamp's report of it the app.
        await(() -> Math.abs(one.getLevel() - progress * 255 / 1000f) <= 1 && reported(one, first, one.getLevel()));
        int level = one.getLevel();
        assertTrue(level < 255);
        TestApp.tap(controls.getView());

        Scene2 evening = makeScene(home, "Evening");
        assertEquals(2, evening.getMembers().size());
        for (SceneMember member : evening.getMembers()) {
            assertEquals(member.getFixture() == first ? level : 255, Integer.parseInt(member.getState().toHex(), 16));
        }
        TestApp.tap(casa, R.id.tab_lamps);
        GridItems.touch(GridItems.lamp(casa.getWindow().getDecorView(), first), 1);
        GridItems.touch(GridItems.lamp(casa.getWindow().getDecorView(), second), 1);
        await(() -> reported(one, first, 0) && reported(two, second, 0));
        TestApp.tap(casa, R.id.tab_scenes);
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        TestApp.idle(casa);
        TestApp.tap(((GridView) casa.findViewById(R.id.unit_grid)).getChildAt(0));
        await(() -> one.getLevel() == level && two.getLevel() == 255);
    }

    /**
     * A firmware image in the block format: three blocks of 40 bytes, under a header with the
     * version, device, board, flags and block count, checked by a CRC-32.
     */
    private static byte[] firmwareImage(int version) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bytes);
        body.writeShort(version);
        body.writeShort(100);
        body.writeShort(1);
        body.writeShort(0);
        body.writeShort(3);
        for (int i = 0; i < 3; i++) {
            body.writeInt(0x1000 * i);
            body.writeInt(40);
            body.write(new byte[40]);
        }
        CRC32 crc = new CRC32();
        crc.update(bytes.toByteArray());
        return ByteBuffer.allocate(8 + bytes.size()).putInt(0xca5a0001).putInt((int) crc.getValue()).put(bytes.toByteArray()).array();
    }
}
