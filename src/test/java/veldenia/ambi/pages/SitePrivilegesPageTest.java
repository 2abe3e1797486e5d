package veldenia.ambi.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static veldenia.ambi.TestApp.tap;

import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import veldenia.ambi.TestApp;
import veldenia.ambi.model.AccessRole;
import veldenia.ambi.model.Domain;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.UserAccount;
import veldenia.ambi.ui.Casa;
import veldenia.regent.R;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * More, Site privileges: for an online network the user administers, the app asks the cloud for
 * the network's access list and then shows the page listing who has access.
 */
@RunWith(RobolectricTestRunner.class)
public class SitePrivilegesPageTest {

    private HttpServer server;

    @After
    public void closeApp() {
        TestApp.close();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void sitePrivilegesListsTheNetworksAccessControls() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean acl = path.equals("/api/network/n1/acl");
            byte[] bytes = (acl ? "[{\"id\":\"u1\",\"name\":\"Ada Admin\",\"role\":3,\"email\":\"ada@example.com\",\"firstName\":\"Ada\"},"
                    + "{\"id\":\"u2\",\"name\":\"Bob Guest\",\"role\":1,\"email\":\"bob@example.com\",\"firstName\":\"Bob\"}]"
                    : path.endsWith("/init") ? "{\"firmware\":1}" : "").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(acl || path.endsWith("/init") ? 200 : 404, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        Casa casa = TestApp.start("http://127.0.0.1:" + server.getAddress().getPort());
        Network2 network = TestApp.openDemo(casa);
        Domain domain = casa.getDomain();
        UserAccount user = domain.createUser();
        user.setUuid("u1");
        domain.setUser(user);
        network.setId("n1");
        network.setSessionValue("s1");
        network.setRole(AccessRole.RoleAdmin);
        network.setOffline(false);

        tap(casa, R.id.tab_more);
        tap(casa, R.id.more_site_privileges);
        TestApp.await(() -> casa.getUi().getCurrentPage() instanceof SitePrivilegesPage);

        PopupFragment page = casa.getUi().getCurrentPage();
        assertTrue(String.valueOf(page), page instanceof SitePrivilegesPage);
        ArrayList<View> rows = new ArrayList<>();
        page.getView().findViewsWithText(rows, "Ada Admin", View.FIND_VIEWS_WITH_TEXT);
        page.getView().findViewsWithText(rows, "Bob Guest", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(2, rows.size());
    }
}
