package veldenia.ambi.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import veldenia.ambi.TestApp;
import veldenia.ambi.ui.Casa;

@RunWith(RobolectricTestRunner.class)
public class Network2Test {

    @After
    public void closeApp() {
        TestApp.close();
    }

    /** A place file: one group, one scene, one event of the network and one shared with its site. */
    private static final String PLACE = "{\"id\":\"n-1\",\"uuid\":\"u-1\",\"name\":\"Home\",\"type\":2,\"mode\":1,"
            + "\"grade\":1,\"revision\":7,\"channelLow\":11,\"channelHigh\":20,\"timeZone\":\"Europe/Berlin\","
            + "\"managerKey\":\"00112233445566778899aabbccddeeff\",\"siteID\":\"s-1\","
            + "\"cells\":{\"type\":0,\"cells\":[{\"type\":2,\"name\":\"Kitchen\",\"groupID\":4,\"cells\":[]}]},"
            + "\"scenes\":[{\"type\":0,\"sceneID\":2,\"siteSceneID\":9,\"name\":\"Dinner\",\"units\":[]}],"
            + "\"events\":[{\"id\":1,\"siteid\":0,\"targets\":[{\"scene\":2,\"level\":1}]},"
            + "{\"id\":2,\"siteid\":6,\"targets\":[{\"scene\":2,\"level\":0.5}]}],"
            + "\"role\":2,\"session\":\"secret\",\"password\":\"pw\",\"keyID\":3}";

    private static Network2 load(Domain domain) throws Exception {
        Network2 network = domain.createNetwork();
        network.loadFromJson(new JSONObject(PLACE), false);
        return network;
    }

    private static List<String> names(List<? extends Object> list) {
        List<String> names = new ArrayList<>();
        for (Object o : list) {
            names.add(o instanceof Unit ? ((Unit) o).name() : o instanceof Cell ? ((Cell) o).name() : ((Scene2) o).name());
        }
        return names;
    }

    @Test
    public void demoRowOpensTheDemoWithItsUnitsGroupsScenesAndEvents() {
        Network2 demo = TestApp.openDemo(TestApp.start());
        assertTrue(demo.isDemo());
        assertTrue(demo.isLoaded());
        assertTrue(demo.isAdmin());
        assertEquals(Arrays.asList("Ceiling", "Table", "Reading", "Hall"), names(demo.copyUnits()));
        assertSame(demo.findUnitById(3), demo.findUnitByAddress("000000000003"));
        assertEquals(Arrays.asList("Living room", "Study"), names(demo.getCellList()));
        assertEquals(Arrays.asList("Ceiling", "Table"), names(demo.findCellById(1).getUnits()));
        assertEquals(Arrays.asList("Bright", "Evening", "All off"), names(demo.getScenes(true)));
        assertEquals(3, demo.getUnsetEvents().size());
        assertSame(demo.findSceneById(2), demo.findEventById(2).getScenes().get(0));
        // the demo gateway reports every unit online and nearby
        assertEquals(4, demo.countOnlineUnits(true));
        assertEquals(4, demo.countNearbyUnits());
    }

    @Test
    public void placeFileRoundTripKeepsTheNetwork() throws Exception {
        Domain domain = TestApp.start().getDomain();
        Network2 network = load(domain);
        domain.addNetwork(network);
        network.fire();

        Network2 loaded = new Network2(domain, network.getPlaceIndex());
        assertEquals("n-1", loaded.getId());
        assertEquals("Home", loaded.name());
        assertEquals(NetworkType.NetworkTypeProtected, loaded.getType());
        assertEquals(NetworkMode.NetworkMode1M, loaded.getMode());
        assertEquals(FirmwareGrade.FirmwareGradeExtended, loaded.getGrade());
        assertEquals(7, loaded.getRevision());
        assertEquals((short) (20 << 8 | 11), loaded.getChannels());
        assertEquals("Europe/Berlin", loaded.getTimeZone().getID());
        assertTrue(Arrays.equals(network.getManagerKey(), loaded.getManagerKey()));
        assertEquals("s-1", loaded.getSiteId());
        assertEquals("Kitchen", loaded.findCellById(4).name());
        assertEquals("Dinner", loaded.findSceneById(2).name());
        assertSame(loaded.findSceneById(2), loaded.findEventById(2).getScenes().get(0));
        assertEquals(AccessRole.RoleManager, loaded.getRole());
        assertEquals("secret", loaded.getSession());
        assertEquals(3, loaded.getNetworkKeyId());
    }

    @Test
    public void cloudFormAndIdentityLeaveOutWhatStaysOnTheDevice() throws Exception {
        Domain domain = TestApp.start().getDomain();
        Network2 network = load(domain);
        JSONObject cloud = network.toJson(false);
        assertEquals("Home", cloud.getString("name"));
        assertFalse(cloud.has("session"));
        assertFalse(cloud.has("password"));
        assertFalse(cloud.has("role"));

        Network2 identity = domain.createNetwork();
        identity.importJson(network.exportIdentity(), false);
        assertEquals("n-1", identity.getId());
        assertEquals(NetworkType.NetworkTypeProtected, identity.getType());
        assertEquals(0, identity.getSceneList().size());
        assertEquals(AccessRole.RoleDenied, identity.getRole());
    }

    @Test
    public void findsCellsScenesAndEventsAndGivesFreeIds() throws Exception {
        Network2 network = load(TestApp.start().getDomain());
        assertNull(network.findCellById(5));
        assertSame(network.findSceneById(2), network.findSceneByGroup(9));
        assertSame(network.findSceneById(2), network.getSceneByName("Dinner"));
        assertNull(network.findSceneByGroup(0));
        // event 2 is the network's copy of site event 6; event 1 is the network's own
        assertSame(network.findEventById(2), network.findEventBySiteId(6));
        assertEquals(Arrays.asList(network.findEventById(1)), network.getUnsetEvents());
        assertEquals(Arrays.asList(network.findEventById(2)), network.copyEventsWithUsage());
        assertEquals(6, network.maxUnitLevel());
        assertEquals(9, network.maxSceneGroup());
        assertEquals(1, network.allocateControlId());

        SceneEvent added = new SceneEvent(network);
        network.addEvent(added, 8, true);
        assertEquals(3, added.getId());
        assertSame(added, network.findEventBySiteId(8));
    }

    @Test
    public void accessFollowsTheRoleAndTheUsersAccess() {
        Casa casa = TestApp.start();
        Domain domain = casa.getDomain();
        Network2 network = domain.createNetwork();
        network.setId("n-2");
        assertFalse(network.hasAccess(AccessRole.RoleUser));

        network.setRole(AccessRole.RoleUser);
        assertTrue(network.isVisitor());
        assertFalse(network.isEditable());

        network.setRole(AccessRole.RoleManager);
        assertTrue(network.isManager());
        assertFalse(network.isAdmin());
        assertFalse(network.isVisitor());

        // a held role is reported at once, without the password dialog
        boolean[] granted = new boolean[1];
        network.requireRole(AccessRole.RoleManager, ok -> granted[0] = ok);
        ShadowLooper.idleMainLooper();
        assertTrue(granted[0]);

        // the signed-in user's access to the network raises the role (sites are off: no cloud call)
        UserAccount user = domain.createUser();
        AccessControl access = new AccessControl("n-2", "Net", AccessRole.RoleAdmin);
        access.setCertificate(network);
        user.addNetworkAccess(access);
        domain.setUser(user);
        assertTrue(network.isAdmin());
    }
}
