package veldenia.ambi.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.cloud.CloudServer;
import standin.lamp.Lamp;
import standin.nfc.NfcTag;
import veldenia.ambi.TestApp;
import veldenia.ambi.gateway.bluetooth.CpuType;
import veldenia.ambi.model.Beacon;
import veldenia.ambi.model.ConditionalScene;
import veldenia.ambi.model.ControlOption;
import veldenia.ambi.model.ControlPriority;
import veldenia.ambi.model.FirmwareGrade;
import veldenia.ambi.model.FirmwareProtocol;
import veldenia.ambi.model.MacAddress;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Scene2;
import veldenia.ambi.model.SceneMember;
import veldenia.ambi.model.Unit;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

/**
 * Scanner page, Nearby devices, with stand-in lamps: a lamp's menu identifies it, pairs it into a
 * new network, unpairs it and updates its firmware, each from the lamp's row; the network's iBeacon
 * scene is set when its beacon is near. With two lamps in a network: a third replaces a unit's
 * lamp, unpairing the gateway lamp hands the gateway on, and administrative unpair takes the
 * cloud's key, the gateway lamp's firmware update passes on to the other lamp, and Network upgrade
 * ends once it has (an Extended network's lamps, on the extended firmware, are reached at once
 * and after a restart); an Extended-grade lamp makes an Extended network that takes sensors, and
 * a lamp changed to the extended firmware (protocol 10) pairs into one through the signed challenge, and
 * Upgrade network moves a network's updated lamps into its Extended copy; the lamps paired into a
 * network, a white lamp among them, are controlled in its grid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NfcTag.Technology.class)
public class NearbyDevicesPageTest {

    private static final String ONE = "A0:B1:C2:D3:E4:01";
    private static final String TWO = "A0:B1:C2:D3:E4:02";
    private static final String THREE = "C4:7F:51:0A:33:03";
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

    /** Pair to... > + > Regular, named, Save: the lamp pairs into the new network. */
    private Network2 pairIntoNewNetwork(String address, String name) throws InterruptedException {
        return pairIntoNewNetwork(address, name, R.string.devices_firmwareRegular);
    }

    /** Pair to... > + > this grade, named, Save. */
    private Network2 pairIntoNewNetwork(String address, String name, int grade) throws InterruptedException {
        TestApp.chooseOnLamp(casa, address, R.string.btn_pairToSelect);
        TestApp.addNetwork(casa, grade, name);
        TestApp.tap(casa, "save");
        await(() -> TestApp.lampStatus(casa, address).equals("@" + name));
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
        TestApp.chooseOnLamp(casa, ONE, R.string.btn_identifyDevice);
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
        Network2 home = pairBoth("Home");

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

        TestApp.chooseOnLamp(casa, ONE, R.string.btn_unpair);
        await(() -> TestApp.lampStatus(casa, ONE).equals(casa.getString(R.string.devices_stateUnpaired)));
        assertEquals(0, lamp.getNetworkId());
        assertNull(home.findUnitByAddress(MacAddress.parse(ONE)));
    }

    /** On Nearby devices, lamps one and two are paired into a new network with this name. */
    private Network2 pairBoth(String name) throws InterruptedException {
        return pairBoth(name, R.string.devices_firmwareRegular);
    }

    /** As pairBoth(name), into a new network of this grade. */
    private Network2 pairBoth(String name, int grade) throws InterruptedException {
        Network2 network = pairIntoNewNetwork(ONE, name, grade);
        TestApp.chooseOnLamp(casa, TWO, R.string.btn_pairToSelect);
        TestApp.tap(casa, network);
        await(() -> TestApp.lampStatus(casa, TWO).equals("@" + name));
        return network;
    }

    /**
     * Lamps one and two near the app, started against the cloud stand-in, which holds image 0x1A00:
     * Nearby devices pairs them into Loft (pairLoft).
     */
    private Network2 openLoft() throws Exception {
        return openLoft(1);
    }

    /** As openLoft(), the cloud holding images of this many grades (firmware, extendedFirmware, extendedFirmwareUpgrade). */
    private Network2 openLoft(int grades) throws Exception {
        TestApp.cloud = CloudServer.start();
        for (int grade = 0; grade < grades; grade++) {
            TestApp.cloud.firmware.put(new String[] {"firmware", "extendedFirmware", "extendedFirmwareUpgrade"}[grade], firmwareImage(0x1a00, grade));
        }
        new Lamp(ONE, 100, 0x1900);
        new Lamp(TWO, 100, 0x1900);
        openNearbyDevices(TestApp.cloud.url());
        return pairLoft();
    }

    /** Network upgrade ends by itself once the image has passed on (at most 40 s). */
    private void awaitNetworkUpgradeEnd() throws InterruptedException {
        for (int i = 0; i < 4 && casa.getUi().getCurrentPage() instanceof NetworkUpgradePage; i++) {
            TestApp.awaitFrames(() -> !(casa.getUi().getCurrentPage() instanceof NetworkUpgradePage));
        }
    }

    /** Scenes > Edit > + > Conditional scene. */
    private void addConditionalScene() {
        TestApp.tap(casa, R.id.tab_scenes);
        TestApp.tap(casa, "edit");
        TestApp.tap(casa, "add");
        TestApp.tap(((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list_view)).getChildAt(3));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        TestApp.idle(casa);
    }

    /**
     * Loft, made by pairing, has protocol 0: Scenes > + > Conditional opens Network upgrade. Start
     * sends the cloud's image to Loft's gateway lamp, which passes it on to the other lamp, and the
     * page ends by itself with both lamps on the image and Loft's protocol raised: Conditional
     * then opens the conditional scene, and Network setup > Control reaches the gateway lamp.
     */
    @Test
    public void networkUpgradeEndsOnceTheImageHasPassedOnAndRaisesTheProtocol() throws Exception {
        Network2 loft = openLoft();
        addConditionalScene();
        assertTrue(casa.getUi().getCurrentPage() instanceof NetworkUpgradePage);
        TestApp.tap(casa, R.id.upgrade_start);
        awaitNetworkUpgradeEnd();
        assertEquals(0x1a00, Lamp.find(ONE.replace(":", "")).getFirmware());
        assertEquals(0x1a00, Lamp.find(TWO.replace(":", "")).getFirmware());
        assertEquals(FirmwareProtocol.fallback.getValue(), loft.getProtocolVersion());
        TestApp.tap(casa, "done");
        TestApp.tap(casa, R.id.tab_more);
        TestApp.tap(casa, R.id.more_network_setup);
        TestApp.tap(casa, R.id.more_network_setup_control);
        TestApp.tap(casa, R.id.control_options_enabled);
        TestApp.tap(casa, "done");
        Lamp gateway = Lamp.find(gatewayLamp(loft).replace(":", ""));
        await(() -> gateway.getEntry(0x502) != null && (gateway.getEntry(0x502)[1] & ControlOption.ControlOptionsUseLastLevels.getValue()) != 0);
        TestApp.tap(casa, "back");
        addConditionalScene();
        assertTrue(((SceneSettingsPage) casa.getUi().getCurrentPage()).scene instanceof ConditionalScene);
    }

    /** On Nearby devices, lamps one and two are paired into the new network "Loft"; back on the scanner page, Loft opens by itself as its lamps are near. */
    private Network2 pairLoft() throws InterruptedException {
        return pairLoft(R.string.devices_firmwareRegular);
    }

    /** As pairLoft(), Loft of this grade. */
    private Network2 pairLoft(int grade) throws InterruptedException {
        Network2 loft = pairBoth("Loft", grade);
        TestApp.tap(casa, "back");
        await(() -> casa.findViewById(R.id.unit_grid) != null);
        return loft;
    }

    /** The address of the lamp that is the network's Bluetooth gateway, once it is online. */
    private static String gatewayLamp(Network2 network) throws InterruptedException {
        await(() -> network.getGatewayManager().getBluetoothGateway() != null && network.getGatewayManager().getBluetoothGateway().isOnline());
        return network.getGatewayManager().getBluetoothGateway().getDevice().getBluetoothDevice().getAddress();
    }

    /**
     * The lamp of Loft that is not its gateway breaks (loses power) while Loft is open: the gateway
     * lamp reports it gone, so its unit goes offline. Loft > that unit (double tap) > Replace lamp;
     * lamp three, come in range, replaces it as the unit's lamp, and the unit is online at once.
     */
    @Test
    public void replaceWithThisDeviceGivesTheUnitTheNewLamp() throws Exception {
        Network2 loft = openLoft();
        String broken = gatewayLamp(loft).equals(ONE) ? TWO : ONE;
        Unit unit = loft.findUnitByAddress(MacAddress.parse(broken));
        await(unit::isOnline);
        Lamp.find(broken.replace(":", "")).powerOff();
        await(() -> !unit.isOnline());
        TestApp.touch(GridItems.lamp(casa.getWindow().getDecorView(), unit), 2);
        TestApp.tap(casa, R.id.lamp_replace_button_view);
        Lamp third = new Lamp(THREE, 100, 0x1900);
        TestApp.chooseOnLamp(casa, THREE, R.string.btn_replaceWithThisDevice);
        // Done: Nearby devices closes on the unit's page.
        await(() -> casa.getUi().getCurrentPage() instanceof UnitPage);
        assertEquals(unit.getDeviceId(), third.getUnitId());
        assertEquals(MacAddress.parse(THREE), unit.getAddress());
        await(unit::isOnline);
    }

    /**
     * Two Extended-grade lamps (protocol 5) paired into the Extended network Loft; More > Nearby
     * devices, a lamp's row > Update firmware opens Network upgrade: Start sends the cloud's
     * Extended-grade image, which passes on, and the page ends with both lamps on the extended
     * firmware (protocol 10) and Loft's protocol raised. The lamps keep their network and keys: a
     * tap and a level reach them at once, and again once Loft is saved and the app restarts.
     */
    @Test
    public void networkUpgradeOfAnExtendedNetworkKeepsItsLampsInReach() throws Exception {
        TestApp.cloud = CloudServer.start();
        TestApp.cloud.firmware.put("firmware", firmwareImage(0x1a00, 0));
        TestApp.cloud.firmware.put("extendedFirmware", firmwareImage(0x2800, 1));
        Lamp one = new Lamp(ONE, 100, 0x1900, true);
        Lamp two = new Lamp(TWO, 100, 0x1900, true);
        openNearbyDevices(TestApp.cloud.url());
        Network2 loft = pairLoft(R.string.devices_firmwareExtended);
        TestApp.tap(casa, R.id.tab_more);
        TestApp.tap(casa, R.id.more_devices);
        TestApp.chooseOnLamp(casa, gatewayLamp(loft), R.string.btn_updateFirmware);
        TestApp.tap(casa, R.id.upgrade_start);
        awaitNetworkUpgradeEnd();
        assertEquals(0x2800, one.getFirmware());
        assertEquals(0x2800, two.getFirmware());
        assertEquals(FirmwareProtocol.getCurrentValue(), loft.getProtocolVersion());
        TestApp.tap(casa, "back");
        TestApp.tap(casa, R.id.tab_lamps);
        tapAndLevel(loft, one, ONE, two, TWO);
        // The network is saved 3 s after its last change.
        File saved = new File(casa.getDomain().getDataDirectory(), "place" + loft.getPlaceIndex() + "/network.json");
        await(() -> {
            TestApp.idle(casa);
            return new String(UiUtils.readFile(saved)).contains("\"protocolVersion\":" + FirmwareProtocol.getCurrentValue());
        });

        casa = TestApp.restart();
        await(() -> casa.findViewById(R.id.unit_grid) != null);
        tapAndLevel(casa.getDomain().getSelectedNetwork(), two, TWO, one, ONE);
    }

    /** On the network's grid, a tap on the lamp at address a switches it off and its controls' level bar sets lamp b. */
    private void tapAndLevel(Network2 network, Lamp a, String addressA, Lamp b, String addressB) throws InterruptedException {
        Unit first = network.findUnitByAddress(MacAddress.parse(addressA));
        Unit second = network.findUnitByAddress(MacAddress.parse(addressB));
        await(() -> first.isOnline() && second.isOnline());
        TestApp.touch(GridItems.lamp(casa.getWindow().getDecorView(), first), 1);
        await(() -> reported(a, first, 0));
        ControlsView controls = openControls(GridItems.lamp(casa.getWindow().getDecorView(), second));
        int progress = drag(controls.getView().findViewById(R.id.device_control_level), 0.6f);
        await(() -> Math.abs(b.getLevel() - progress * 255 / 1000f) <= 1 && reported(b, second, b.getLevel()));
    }

    /** Loft > More > Nearby devices, Unpair the lamp that is Loft's Bluetooth gateway: the other lamp becomes it (no crash). */
    @Test
    public void unpairingTheGatewayLampHandsTheGatewayToTheOtherLamp() throws Exception {
        Network2 loft = openLoft();
        TestApp.tap(casa, R.id.tab_more);
        TestApp.tap(casa, R.id.more_devices);
        String gateway = gatewayLamp(loft);
        String other = gateway.equals(ONE) ? TWO : ONE;

        TestApp.chooseOnLamp(casa, gateway, R.string.btn_unpair);
        await(() -> TestApp.lampStatus(casa, gateway).equals(casa.getString(R.string.devices_stateUnpaired)));
        await(() -> loft.getGatewayManager().getBluetoothGateway() != null
                && loft.getGatewayManager().getBluetoothGateway().getDevice().getGatewayModel().equals(MacAddress.parse(other))
                && loft.getGatewayManager().getBluetoothGateway().isOnline());
    }

    /** The lamp's row > Administrative unpair > OK: the message the unpair dialog ends with. */
    private String adminUnpair(String address) throws InterruptedException {
        ArrayList<View> item = new ArrayList<>();
        TestApp.lampMenu(casa, address).getWindow().getDecorView().findViewsWithText(item, "Administrative unpair", View.FIND_VIEWS_WITH_TEXT);
        TestApp.tap(item.get(0));
        TestApp.tap(((AlertDialog) ((DialogFragment) casa.getSupportFragmentManager().findFragmentByTag("AdminUnpair")).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        TextView message = ((DialogFragment) casa.getSupportFragmentManager().findFragmentByTag("AdminUnpairDo")).getDialog().findViewById(android.R.id.message);
        await(() -> message.getText().toString().endsWith("unpaired") || message.getText().toString().endsWith("failed"));
        return message.getText().toString();
    }

    /**
     * Loft > More > Nearby devices, Administrative unpair: the cloud refuses the lamp's unpair key
     * until the user has logged in as admin (App settings, rows shown after the Feedback command
     * #utility; the account is made first, on the scanner page), then the lamp takes the key and
     * leaves Loft.
     */
    @Test
    public void administrativeUnpairTakesTheCloudsKeyForTheAdminLogin() throws Exception {
        // The phone's Bluetooth is on; the lamps come into range once the account is made.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        casa = TestApp.startWithHosts();
        TestApp.tap(casa, R.id.account);
        TestApp.tap(casa, R.id.user_page_create);
        ((EditText) casa.findViewById(R.id.user_page_email)).setText("ada@example.org");
        ((EditText) casa.findViewById(R.id.user_page_password)).setText("secret");
        TestApp.tap(casa, "save");
        TestApp.await(() -> casa.getDomain().getUser() != null && casa.findViewById(R.id.user_page_buttons).isShown());
        TestApp.tap(casa, R.id.user_page_logout);
        TestApp.tap(casa, "back");
        TestApp.tap(casa, R.id.devices);
        Lamp one = new Lamp(ONE, 100, 0x1900);
        new Lamp(TWO, 100, 0x1900);
        pairLoft();
        TestApp.tap(casa, R.id.tab_more);
        TestApp.tap(casa, R.id.more_devices);
        assertEquals("Unpairing failed", adminUnpair(ONE));

        TestApp.tap(((AlertDialog) ((DialogFragment) casa.getSupportFragmentManager().findFragmentByTag("AdminUnpairDo")).getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        TestApp.tap(casa, "back");
        TestApp.tap(casa, R.id.more_app_settings);
        TestApp.tap(casa, R.id.setting_feedback);
        ((EditText) casa.findViewById(R.id.feedback_message)).setText("#utility");
        TestApp.tap(casa, "send");
        TestApp.tap(casa, "back");
        // A fresh start holds an empty admin session, which shows Log out: out first, then Log in.
        TestApp.tap(casa, R.id.setting_admin_logout);
        TestApp.tap(casa, R.id.setting_admin_login);
        Dialog login = ((DialogFragment) casa.getSupportFragmentManager().findFragmentByTag("adminLogin")).getDialog();
        ((EditText) login.findViewById(R.id.email)).setText("ada@example.org");
        ((EditText) login.findViewById(R.id.epassword)).setText("secret");
        TestApp.tap(((AlertDialog) login).getButton(DialogInterface.BUTTON_POSITIVE));
        TestApp.await(() -> casa.getDomain().getAdminSession() != null);
        TestApp.tap(casa, "back");
        TestApp.tap(casa, R.id.more_devices);
        assertEquals("Device was unpaired", adminUnpair(ONE));
        assertEquals(0, one.getNetworkId());
    }

    /**
     * Loft > More > Nearby devices, Update firmware on Loft's Bluetooth gateway lamp: it runs the
     * cloud's image and passes it on to the other lamp, and the page ends at Update complete.
     */
    @Test
    public void firmwareUpdateSendsTheCloudsImageAndTheLampRunsIt() throws Exception {
        updateFirmware(openLoft());
    }

    /** Loft > More > Nearby devices, the gateway lamp's row > Update firmware: both lamps end on the cloud's image. */
    private void updateFirmware(Network2 loft) throws InterruptedException {
        TestApp.tap(casa, R.id.tab_more);
        TestApp.tap(casa, R.id.more_devices);
        TestApp.chooseOnLamp(casa, gatewayLamp(loft), R.string.btn_updateFirmware);
        await(() -> casa.findViewById(R.id.update_start).getAlpha() == 1);
        TextView state = casa.findViewById(R.id.update_status);
        TestApp.tap(casa, R.id.update_start);
        await(() -> state.getText().toString().equals(casa.getString(R.string.update_stateSucceeded)));
        await(() -> Lamp.find(ONE.replace(":", "")).getFirmware() == 0x1a00 && Lamp.find(TWO.replace(":", "")).getFirmware() == 0x1a00);
    }

    /**
     * A lamp on add-on firmware 3 whose product has add-on 4: its row > Update add-on firmware,
     * Start asks the cloud for the add-on image from the lamp's add-on version, not from its
     * firmware version; the lamp takes the image and runs add-on 4, and the page ends at Update
     * complete.
     */
    @Test
    public void addonUpdateAsksForTheImageFromTheLampsAddonVersionAndTheLampRunsIt() throws Exception {
        TestApp.cloud = CloudServer.start();
        TestApp.cloud.setAddonFirmware(100, 4);
        TestApp.cloud.firmware.put("addonFirmware", addonImage(4));
        Lamp lamp = new Lamp(ONE, 100, 0x1900);
        lamp.setAddonFirmware(3);
        openNearbyDevices(TestApp.cloud.url());
        TestApp.chooseOnLamp(casa, ONE, R.string.btn_updateFirmwareAddon);
        await(() -> casa.findViewById(R.id.update_start).getAlpha() == 1);
        TextView state = casa.findViewById(R.id.update_status);
        TestApp.tap(casa, R.id.update_start);
        String path = "GET fixture/100/addon_firmware_image?";
        await(() -> TestApp.cloud.requests.stream().anyMatch(r -> r.startsWith(path)));
        String request = TestApp.cloud.requests.stream().filter(r -> r.startsWith(path)).findFirst().get();
        assertTrue(request, request.startsWith(path + "currentVersion=3&"));
        await(() -> state.getText().toString().equals(casa.getString(R.string.update_stateSucceeded)));
        assertEquals(4, lamp.getAddonFirmware());
    }

    /**
     * An unpaired lamp's row > Change to extended firmware sends it the cloud's Extended-grade
     * image; the lamp then runs the extended firmware (protocol 10), pairs into a new Extended
     * network through the signed challenge, is online in its grid, and a tap switches it.
     */
    @Test
    public void aLampChangedToTheExtendedFirmwarePairsIntoAnExtendedNetwork() throws Exception {
        TestApp.cloud = CloudServer.start();
        TestApp.cloud.firmware.put("extendedFirmware", firmwareImage(0x1a00, 1));
        Lamp lamp = new Lamp(ONE, 100, 0x1900);
        openNearbyDevices(TestApp.cloud.url());
        TestApp.chooseOnLamp(casa, ONE, R.string.btn_changeToExtendedFirmware);
        await(() -> casa.findViewById(R.id.update_start).getAlpha() == 1);
        TestApp.tap(casa, R.id.update_start);
        // Done, the update page closes by itself.
        await(() -> casa.getUi().getCurrentPage() instanceof NearbyDevicesPage && lamp.getFirmware() == 0x1a00);
        Network2 home = pairIntoNewNetwork(ONE, "Home", R.string.devices_firmwareExtended);
        assertEquals(Long.parseLong(home.getUuidValue(), 16), lamp.getNetworkId());

        TestApp.tap(casa, "back");
        await(() -> casa.getUi().getCurrentPage() instanceof UnitGridPage);
        Unit unit = home.findUnitByAddress(MacAddress.parse(ONE));
        await(unit::isOnline);
        TestApp.touch(GridItems.lamp(casa.getWindow().getDecorView(), unit), 1);
        await(() -> reported(lamp, unit, 0));
    }

    /**
     * Loft's lamps, updated from the gateway lamp's row; Loft > More > Network setup > Upgrade
     * network: Start sends the cloud's extended upgrade to a lamp, which passes it on; Continue
     * saves Loft's Extended copy, Continue and OK have the gateway start the upgrade and the lamps
     * pair into the copy; Done opens it with both lamps online, a tap switches a lamp and a scene
     * sets them.
     */
    @Test
    public void upgradeNetworkMovesTheLampsIntoAnExtendedCopy() throws Exception {
        Network2 loft = openLoft(3);
        updateFirmware(loft);
        TestApp.tap(casa, "back");
        TestApp.tap(casa, R.id.more_network_setup);
        TestApp.tap(casa, R.id.more_network_setup_upgrade);
        ExtendedUpgradePage upgrade = (ExtendedUpgradePage) casa.getUi().getCurrentPage();
        TestApp.tap(casa, "add");
        await(() -> upgrade.state == ExtendedUpgradePage.UpgradeState.UpgradeStateUpdateReady);
        TestApp.tap(casa, "add");
        TestApp.tap(casa, "save");
        await(() -> upgrade.state == ExtendedUpgradePage.UpgradeState.UpgradeStateNetworkReady);
        TestApp.tap(casa, "add");
        TestApp.tap(((AlertDialog) ((DialogFragment) casa.getSupportFragmentManager().findFragmentByTag("UpgradeWarning")).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        await(() -> upgrade.state == ExtendedUpgradePage.UpgradeState.UpgradeStateComplete);
        TestApp.tap(casa, "add");
        Network2 copy = casa.getDomain().getSelectedNetwork();
        assertEquals(FirmwareGrade.FirmwareGradeExtended, copy.getGrade());
        Lamp one = Lamp.find(ONE.replace(":", ""));
        Lamp two = Lamp.find(TWO.replace(":", ""));
        Unit first = copy.findUnitByAddress(MacAddress.parse(ONE));
        Unit second = copy.findUnitByAddress(MacAddress.parse(TWO));
        // The copy's units come online with Loft's; a tap goes to the lamps once the copy's gateway lamp is.
        gatewayLamp(copy);
        await(() -> first.isOnline() && second.isOnline());
        assertEquals(Long.parseLong(copy.getUuidValue(), 16), two.getNetworkId());
        TestApp.touch(GridItems.lamp(casa.getWindow().getDecorView(), first), 1);
        await(() -> reported(one, first, 0));
        makeScene(copy, "All");
        TestApp.tap(casa, R.id.tab_lamps);
        TestApp.touch(GridItems.lamp(casa.getWindow().getDecorView(), second), 1);
        await(() -> reported(two, second, 0));
        tapFirstScene(copy);
        await(() -> one.getLevel() == 0 && two.getLevel() == 255);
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
     * An Extended-grade lamp paired into a new Extended network is its Bluetooth gateway: More >
     * Sensors > Add sensor reads a sensor's NFC tag, and the sensor is listed with the catalog's
     * sensor and its address (the EMDCB prefix E5 00, then its id).
     */
    @Test
    public void aSensorReadFromItsTagJoinsAnExtendedNetwork() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        new Lamp(ONE, 100, 0x1900, true);
        openNearbyDevices(null);
        shadowOf(casa.getNfcAdapter()).setEnabled(true);
        Network2 home = pairIntoNewNetwork(ONE, "Home", R.string.devices_firmwareExtended);
        TestApp.tap(casa, "back");
        TestApp.tap(casa, R.id.networks);
        TestApp.tap(casa, home);
        await(() -> home.getGatewayManager().getBluetoothGateway() != null);
        TestApp.tap(casa, R.id.tab_more);
        TestApp.tap(casa, R.id.more_sensors);
        TestApp.tap(casa, R.id.empty_sensor_button);
        // Page 10 holds the tag's version ("02"), page 28 the sensor id, pages 32 to 35 its key.
        NfcTag tag = new NfcTag(new byte[] {4, 1, 2, 3, 4, 5, 6}, new byte[] {0, 0, (byte) 0xE5, 0}, 128);
        tag.write(10, new byte[] {0, 0, '0', '2'});
        tag.write(28, new byte[] {(byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4});
        tag.write(32, new byte[16]);
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(casa,
                new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag.tag()));
        TestApp.idle(casa);

        Unit sensor = home.getSensors(true).get(0);
        assertTrue(casa.getWindow().getDecorView().findViewWithTag(sensor).isShown());
        assertEquals("EMDCB", sensor.getFixture().getModel());
        assertEquals(MacAddress.parse("E500A1B2C3D4"), sensor.getAddress());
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
        Network2 home = pairBoth("Home");
        TestApp.tap(casa, "back");
        await(() -> casa.getUi().getCurrentPage() instanceof UnitGridPage);
        assertSame(home, casa.getDomain().getSelectedNetwork());
        Unit first = home.findUnitByAddress(MacAddress.parse(ONE));
        Unit second = home.findUnitByAddress(MacAddress.parse(TWO));
        await(() -> first.isOnline() && second.isOnline());

        View cell = GridItems.lamp(casa.getWindow().getDecorView(), first);
        TestApp.touch(cell, 1);
        await(() -> reported(one, first, 0));
        TestApp.touch(cell, 1);
        await(() -> reported(one, first, 255));
        ControlsView controls = openControls(cell);
        SeekBar bar = controls.getView().findViewById(R.id.device_control_level);
        int progress = drag(bar, 0.6f);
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
        TestApp.touch(GridItems.lamp(casa.getWindow().getDecorView(), first), 1);
        TestApp.touch(GridItems.lamp(casa.getWindow().getDecorView(), second), 1);
        await(() -> reported(one, first, 0) && reported(two, second, 0));
        tapFirstScene(home);
        await(() -> one.getLevel() == level && two.getLevel() == 255);
    }

    /** Once the network's gateway has synced its configuration (which the scene reaches the lamps with), Scenes > the first scene. */
    private void tapFirstScene(Network2 network) throws InterruptedException {
        AtomicBoolean synced = new AtomicBoolean();
        network.runWhenReady(() -> synced.set(true));
        await(synced::get);
        TestApp.tap(casa, R.id.tab_scenes);
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        TestApp.idle(casa);
        TestApp.tap(((GridView) casa.findViewById(R.id.unit_grid)).getChildAt(0));
    }

    /** A long press on the lamp's cell opens its controls. */
    private ControlsView openControls(View cell) {
        long now = SystemClock.uptimeMillis();
        cell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, cell.getHeight() / 2f, 0));
        cell.performLongClick();
        ShadowLooper.idleMainLooper();
        return (ControlsView) casa.getUi().getCurrentPage();
    }

    /** Drags the bar from 90 % of its width to this share of it; the progress it ends at. */
    private static int drag(SeekBar bar, float to) {
        long now = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.9f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, bar.getWidth() * (0.9f + to) / 2, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, bar.getWidth() * to, y, 0));
        int progress = bar.getProgress();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() * to, y, 0));
        ShadowLooper.idleMainLooper();
        return progress;
    }

    /**
     * A white lamp (product 102: level and colour temperature, a two-byte state) paired into a new
     * network: its controls (long press on its cell) set both, which reach the lamp and come back
     * in its reports.
     */
    @Test
    public void aWhiteLampsControlsSetItsLevelAndColourTemperature() throws Exception {
        Lamp lamp = new Lamp(ONE, 102, 0x1900);
        openNearbyDevices(null);
        Network2 home = pairIntoNewNetwork(ONE, "Home");
        TestApp.tap(casa, "back");
        await(() -> casa.getUi().getCurrentPage() instanceof UnitGridPage);
        Unit unit = home.findUnitByAddress(MacAddress.parse(ONE));
        await(() -> unit.isOnline() && unit.getState().toHex().equals("ff80"));

        ViewGroup bars = openControls(GridItems.lamp(casa.getWindow().getDecorView(), unit)).getView().findViewById(R.id.control_controls);
        int level = drag(bars.getChildAt(0).findViewById(R.id.device_control_level), 0.6f);
        int temperature = drag(bars.getChildAt(1).findViewById(R.id.device_control_level), 0.3f);
        // Both reach the lamp, and its report of them the app (a report sets no manual priority).
        await(() -> Math.abs((lamp.getState()[0] & 0xff) - level * 255 / 1000f) <= 1
                && Math.abs((lamp.getState()[1] & 0xff) - temperature * 255 / 1000f) <= 1
                && Arrays.equals(lamp.getState(), unit.getState().toBytes())
                && unit.getControlPriority() != ControlPriority.ControlPriorityManual.getValue());
    }

    /**
     * A firmware image in the block format: three blocks of 40 bytes, under a header with the
     * version, device, board, flags and block count, checked by a CRC-32. The first payload byte
     * names the firmware's grade, as the stand-in lamp reads it (0 regular, 1 extended, 2 the
     * extended upgrade).
     */
    private static byte[] firmwareImage(int version, int grade) throws Exception {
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
            body.write(grade);
            body.write(new byte[39]);
        }
        return packed(0xca5a0001, bytes.toByteArray());
    }

    /**
     * An add-on image in the package's other format: flagged add-on (0x10), three blocks of 40
     * bytes, each under a 16-byte header (its CRC-32, its number, a word, byte 14 its payload
     * length), then the add-on version and 64 bytes of add-on data.
     */
    private static byte[] addonImage(int version) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bytes);
        body.writeShort(version);
        body.writeShort(100);
        body.writeShort(1);
        body.writeShort(0x10);
        body.writeShort(3);
        for (int i = 0; i < 3; i++) {
            byte[] block = ByteBuffer.allocate(56).putInt(4, i).putInt(8, 0x1000 * i).put(14, (byte) 40).array();
            CRC32 crc = new CRC32();
            crc.update(block, 4, block.length - 4);
            body.write(ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN).putInt(0, (int) crc.getValue()).array());
        }
        body.writeShort(version);
        body.write(new byte[64]);
        return packed(0xca5a0002, bytes.toByteArray());
    }

    /** An image of this format: the format and a CRC-32 of the rest ahead of it. */
    private static byte[] packed(int format, byte[] rest) {
        CRC32 crc = new CRC32();
        crc.update(rest);
        return ByteBuffer.allocate(8 + rest.length).putInt(format).putInt((int) crc.getValue()).put(rest).array();
    }
}
