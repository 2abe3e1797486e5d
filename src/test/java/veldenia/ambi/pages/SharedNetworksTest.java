package veldenia.ambi.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static veldenia.ambi.TestApp.tap;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import veldenia.ambi.MyBroadcastReceiver;
import veldenia.ambi.TestApp;
import veldenia.ambi.model.FixtureStatus;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.State;
import veldenia.ambi.model.Unit;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

/**
 * Networks another phone shares with this one through the cloud stand-in: Networks > Log in
 * lists them; a shared network's lamps stand in its groups once their fixtures have come, its
 * open grid follows the other phone's changes and a sync stores the layout back whole; a remote
 * network's lamps are controlled through the cloud stream; with this phone as a network's gateway
 * its lamps are reported there, and the phone starts again after a boot.
 * Firebase hands out no push token here: the tests register one as it would, except the one of
 * a phone without it.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedNetworksTest {

    private Casa casa;
    private Network2 office;
    /** Office's id and the other phone's session. */
    private JSONObject shared;

    @After
    public void closeApp() {
        TestApp.close();
    }

    /** A request of the other phone to the cloud stand-in. */
    private static JSONObject call(String method, String path, String session, JSONObject body) throws Exception {
        return TestApp.callCloud(method, path, "X-Veldenia-Session", session, body);
    }

    /**
     * The app started, and the other phone's network Office (the demo's lamps and scenes, its
     * gateway the phone with that token, named "Ada's tablet") shared with ada@example.org in that
     * role.
     */
    private void startAndShare(String gatewayToken, int role) throws Exception {
        casa = TestApp.startWithHosts();
        casa.getDomain().registerPushToken("fb:this-phone");
        share(gatewayToken, role);
    }

    /** Office shared as in startAndShare, with the app already started. */
    private void share(String gatewayToken, int role) throws Exception {
        JSONObject ada = new JSONObject().put("email", "ada@example.org").put("password", "secret");
        call("POST", "user", null, ada);
        JSONObject record = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/res/raw/demo.json")), StandardCharsets.UTF_8));
        JSONObject made = call("POST", "network", null, record.put("type", 1).put("name", "Office").put("gatewayToken", gatewayToken).put("token", gatewayToken).put("deviceName", "Ada's tablet"));
        call("PUT", "network/" + made.getString("id") + "/role/" + role, made.getString("session"), ada);
        shared = made;
    }

    /** Networks > Log in with the e-mail and password the network was shared with. */
    private void logIn() throws Exception {
        tap(casa, R.id.networks);
        tap(casa, R.id.networks_login);
        AlertDialog dialog = (AlertDialog) ((UiUtils.DialogHandle) casa.getSupportFragmentManager().findFragmentByTag("networkLogin")).getDialog();
        ArrayList<View> fields = dialog.getWindow().getDecorView().getFocusables(View.FOCUS_FORWARD);
        ((EditText) fields.get(0)).setText("ada@example.org");
        ((EditText) fields.get(1)).setText("secret");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.await(() -> !casa.getDomain().getNetworks().isEmpty());
        office = casa.getDomain().getNetworks().get(0);
    }

    /**
     * Logged in: the list's sync loads Office, and a tap opens it. The sync takes Office's row off
     * the list while it runs and the list is rebuilt once it ends, so the row is awaited too.
     */
    private void logInAndOpen() throws Exception {
        logIn();
        TestApp.idle(casa);
        tap(casa, "refresh");
        TestApp.await(() -> office.isLoaded() && casa.getWindow().getDecorView().findViewWithTag(office) != null);
        tap(casa, office);
    }

    /** Waits for count telegrams of this method at the cloud stream and returns them. */
    private static List<JSONObject> await(String method, int count) throws Exception {
        Predicate<JSONObject> sent = telegram -> telegram.optString("method").equals(method);
        TestApp.await(() -> TestApp.cloud.telegrams.stream().filter(sent).count() >= count);
        return TestApp.cloud.telegrams.stream().filter(sent).collect(java.util.stream.Collectors.toList());
    }

    /** A network shared with this phone's manager, opened at More > Network setup > Gateway. */
    private void openGatewayPage() throws Exception {
        startAndShare(null, 2);
        logInAndOpen();
        tap(casa, R.id.tab_more);
        tap(casa, R.id.more_network_setup);
        tap(casa, R.id.more_gateway);
    }

    /** The other side of the cloud stream: a frontend wire (type 1) on Office, on a socket of its own. */
    private WebSocketClient openFrontend() throws Exception {
        WebSocketClient socket = new WebSocketClient(new URI(TestApp.cloud.url().replace("http:", "ws:") + "/bridge/")) {
            @Override public void onOpen(ServerHandshake handshake) { }
            @Override public void onMessage(String message) { }
            @Override public void onClose(int code, String reason, boolean remote) { }
            @Override public void onError(Exception e) { }
        };
        assertTrue(socket.connectBlocking(10, TimeUnit.SECONDS));
        send(socket, new JSONObject().put("method", "open").put("type", 1).put("id", shared.getString("id")).put("session", shared.getString("session")));
        return socket;
    }

    /** A telegram on the frontend's wire 1, as a binary message. */
    private static void send(WebSocketClient socket, JSONObject telegram) throws Exception {
        socket.send(telegram.put("wire", 1).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** More > Network setup > Gateway: the switch. */
    private void switchGateway() {
        tap(casa, R.id.more_gateway);
    }

    /** Office's record as the other phone reads it: sending revision 0, it gets the stored one back. */
    private JSONObject storedOffice() throws Exception {
        return call("PUT", "network/" + shared.getString("id"), shared.getString("session"), new JSONObject());
    }

    /** The other phone stores Office's record. */
    private void storeOffice(JSONObject record) throws Exception {
        call("PUT", "network/" + shared.getString("id"), shared.getString("session"), record);
    }

    /** The number of lamps the grid's cell at this index shows. */
    private static int lamps(GridView grid, int index) {
        return ((GridView) grid.getChildAt(index).findViewById(R.id.group_grid)).getChildCount();
    }

    @Test
    public void aSharedNetworksLampsStayInItsGroupsAndTheCloudKeepsThem() throws Exception {
        startAndShare("fb:other-phone", 2);
        // Table is a lamp of fixture 100, as Ceiling and Hall; Reading is of fixture 102.
        JSONObject record = storedOffice();
        record.getJSONArray("units").getJSONObject(1).put("type", 100);
        storeOffice(record);
        logInAndOpen();
        // Once the fixtures have come from the cloud, the grid shows Living room's two lamps, Study's one and Hall.
        GridView grid = casa.findViewById(R.id.unit_grid);
        TestApp.await(() -> grid.getChildCount() == 3 && lamps(grid, 0) == 2);
        assertEquals(3, grid.getChildCount());
        assertEquals(2, lamps(grid, 0));
        assertEquals(1, lamps(grid, 1));

        // The other phone moves Hall into Study: told through the cloud stream, the open grid shows it.
        await("open", 1);
        record = storedOffice();
        JSONArray cells = record.getJSONObject("cells").getJSONArray("cells");
        cells.getJSONObject(1).getJSONArray("cells").put(cells.remove(2));
        storeOffice(record);
        TestApp.await(() -> grid.getChildCount() == 2 && lamps(grid, 1) == 2);
        assertEquals(2, grid.getChildCount());
        assertEquals(2, lamps(grid, 1));

        // The next sync (More > Networks > refresh) stores the layout with the lamps in their groups.
        tap(casa, R.id.tab_more);
        tap(casa, R.id.more_networks);
        tap(casa, "refresh");
        TestApp.await(() -> office.getRevision() == 4);
        JSONObject stored = storedOffice();
        assertEquals(4, stored.getInt("revision"));
        cells = stored.getJSONObject("cells").getJSONArray("cells");
        assertEquals(2, cells.getJSONObject(0).getJSONArray("cells").length());
        assertEquals(2, cells.getJSONObject(1).getJSONArray("cells").length());
    }

    /**
     * The gateway row names the other phone; a picture set on Office right after login, before
     * Office is first saved on this phone, goes up with the sync, whose record carries the
     * picture's key, Table in Living room, though Table's fixture (101) is one the cloud does not
     * hold, and still the gateway phone's name; the other phone reads the picture by that key.
     */
    @Test
    public void aSyncStoresANewPictureByItsKeyAndALampOfAnUnknownFixture() throws Exception {
        startAndShare("fb:other-phone", 2);
        // The other phone's record holds Office's visitor key, which encrypts its pictures.
        storeOffice(storedOffice().put("visitorKey", "00112233445566778899aabbccddeeff"));
        logInAndOpen();
        Unit table = office.findUnitById(2);
        TestApp.await(() -> table.getFixture().getStatus() == FixtureStatus.FixtureStatusNotFound);
        tap(casa, R.id.tab_more);
        tap(casa, R.id.more_network_setup);
        assertEquals("Enabled on Ada's tablet", ((TextView) casa.findViewById(R.id.more_gateway_detail)).getText().toString());

        tap(casa, R.id.more_network_setup_settings);
        NetworkPageTest.pickIcon(casa);
        tap(casa, "save");
        TestApp.awaitFrames(() -> office.getRevision() == 3 && !office.isSyncRunning());
        JSONObject stored = storedOffice();
        assertEquals(office.getIcon().getKey(), stored.getString("icon"));
        HttpURLConnection picture = (HttpURLConnection) new URL(TestApp.cloud.url() + "/api/image/" + stored.getString("icon")).openConnection();
        picture.setRequestProperty("X-Veldenia-Session", shared.getString("session"));
        assertEquals(200, picture.getResponseCode());
        assertEquals(2, stored.getJSONObject("cells").getJSONArray("cells").getJSONObject(0).getJSONArray("cells").length());
        assertEquals("Ada's tablet", stored.getString("deviceName"));
    }

    @Test
    public void logInListsTheNetworksSharedWithThisAccount() throws Exception {
        startAndShare(null, 1);
        logIn();
        TestApp.idle(casa);

        assertEquals("Office", office.name());
        assertNotNull(casa.getWindow().getDecorView().findViewWithTag(office));
        for (String failed : new String[] {"RestoreAccessFailed", "networkLoginFailed", "networkPassword"}) {
            assertNull(failed, casa.getSupportFragmentManager().findFragmentByTag(failed));
        }
    }

    @Test
    public void aSceneOfARemoteNetworkGoesToItsGatewayThroughTheCloud() throws Exception {
        startAndShare("fb:other-phone", 1);
        logInAndOpen();
        assertEquals("fb:this-phone", await("open", 1).get(0).getString("token"));

        tap(casa, R.id.tab_scenes);
        TestApp.idle(casa);
        tap(((GridView) casa.findViewById(R.id.unit_grid)).getChildAt(1));

        assertEquals(2, await("updateScene", 1).get(0).getInt("scene"));
    }

    @Test
    public void asGatewayThisPhoneReportsItsLampsToTheCloud() throws Exception {
        openGatewayPage();
        switchGateway();
        // On opening its wire the gateway reports every lamp.
        assertEquals(4, await("unitChanged", 4).size());

        // A lamp reports a new state over Bluetooth.
        Unit hall = office.findUnitById(4);
        hall.setStateFromAir(State.fromHex("40"), 0, true, true, 3, 0);
        JSONObject reported = await("unitChanged", 5).get(4);
        assertEquals(4, reported.getInt("unit"));
        assertEquals("40", reported.getString("state"));

        // Off and on again while the stream is open: the new wire reports every lamp again.
        switchGateway();
        switchGateway();
        assertEquals(9, await("unitChanged", 9).size());
    }

    /** A manager's deleteScene through the cloud: the gateway phone removes the scene and replies without an error. */
    @Test
    public void aSceneDeletedThroughTheCloudLeavesTheGatewaysNetwork() throws Exception {
        openGatewayPage();
        switchGateway();
        await("unitChanged", 4);
        assertNotNull(office.findSceneById(2));

        WebSocketClient frontend = openFrontend();
        send(frontend, new JSONObject().put("method", "deleteScene").put("scene", 2));
        JSONObject reply = await("deleteSceneResponse", 1).get(0);
        assertEquals(2, reply.getInt("scene"));
        assertFalse(reply.has("error"));
        assertNull(office.findSceneById(2));
        frontend.close();
    }

    /**
     * Without a push token (no Google Play services) no wire can open: the socket the stream
     * opens for Office's remote control is closed again, not left open.
     */
    @Test
    public void withoutAPushTokenTheStreamClosesTheSocketItOpened() throws Exception {
        casa = TestApp.startWithHosts();
        share("fb:other-phone", 1);
        logInAndOpen();
        TestApp.await(() -> TestApp.cloud.closedStreams() > 0);
        assertTrue("no stream connection closed", TestApp.cloud.closedStreams() > 0);
        // No wire opened on it.
        assertTrue(TestApp.cloud.telegrams.isEmpty());
    }

    @Test
    public void aPhoneThatIsAGatewayStartsAgainAfterABoot() throws Exception {
        openGatewayPage();
        switchGateway();
        assertTrue(casa.hasGatewayFlag());

        new MyBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));

        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Casa.class.getName(), started.getComponent().getClassName());
    }
}
