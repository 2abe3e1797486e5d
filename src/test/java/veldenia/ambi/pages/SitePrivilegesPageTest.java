package veldenia.ambi.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static veldenia.ambi.TestApp.tap;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import veldenia.ambi.TestApp;
import veldenia.ambi.model.AccessRole;
import veldenia.ambi.ui.Casa;
import veldenia.regent.R;

import java.util.ArrayList;

/**
 * Sites > a site > More > Site privileges against the cloud stand-in: the page lists who has
 * access to the site; a member's role is changed on the role page a tap opens, and a member is
 * removed through a long press.
 */
@RunWith(RobolectricTestRunner.class)
public class SitePrivilegesPageTest {

    private Casa casa;

    @After
    public void closeApp() {
        TestApp.close();
    }

    /** A request of ada's other phone to the cloud stand-in, with her account session. */
    private static JSONObject call(String method, String path, String session, JSONObject body) throws Exception {
        return TestApp.callCloud(method, path, "X-Veldenia-User", session, body);
    }

    private void back() {
        casa.onBackPressed();
        TestApp.idle(casa);
    }

    private void type(int id, String text) {
        ((EditText) casa.findViewById(id)).setText(text);
    }

    /** The row of the page shown that names this member, or null. */
    private View row(String name) {
        ArrayList<View> found = new ArrayList<>();
        View page = casa.getUi().getCurrentPage().getView();
        if (page != null) {
            page.findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
        }
        return found.isEmpty() ? null : (View) found.get(0).getParent().getParent();
    }

    /** The role the row of this member shows. */
    private String role(String name) {
        return ((TextView) row(name).findViewById(R.id.event_item_level)).getText().toString();
    }

    @Test
    public void aMembersRoleIsChangedAndAMemberRemoved() throws Exception {
        casa = TestApp.startWithHosts();
        tap(casa, R.id.app_settings_button);
        tap((View) casa.findViewById(R.id.setting_site).getParent());
        back();
        // Ada's site Home, made on her other phone, with bob and carol invited by e-mail.
        String ada = call("POST", "user", null, new JSONObject().put("email", "ada@example.org").put("password", "secret")).getString("session");
        String home = call("POST", "site", ada, new JSONObject().put("name", "Home")).getString("uuid");
        for (String member : new String[] {"bob", "carol"}) {
            call("POST", "user", null, new JSONObject().put("email", member + "@example.org").put("password", "secret").put("lastName", member));
            call("PUT", "site/" + home + "/user/" + member + "@example.org", ada, new JSONObject());
        }

        // This phone logs in as ada and opens Home.
        tap(casa, R.id.account);
        type(R.id.user_page_email, "ada@example.org");
        type(R.id.user_page_password, "secret");
        tap(casa, "save");
        TestApp.await(() -> casa.getDomain().getUser() != null);
        back();
        tap(casa, R.id.site);
        // The list reads the account from the cloud (on the domain's thread, which idle runs) and
        // is then built anew: its row is tapped after that.
        TestApp.idle(casa);
        tap(casa, casa.getDomain().getSiteProfiles().get(0));
        TestApp.await(() -> casa.findViewById(R.id.tab_more) != null && casa.findViewById(R.id.tab_more).isShown());
        tap(casa, R.id.tab_more);

        // Bob made a manager on his role page, which closes once the cloud has the change and the
        // list shows his new role; then carol removed through a long press on her row, and the
        // list read again.
        tap(casa, R.id.more_site_privileges);
        TestApp.await(() -> casa.getUi().getCurrentPage() instanceof SitePrivilegesPage);
        tap(row("bob"));
        tap(casa, R.id.manager_role);
        TestApp.await(() -> casa.getUi().getCurrentPage() instanceof SitePrivilegesPage);
        assertEquals(AccessRole.getLabel(casa, AccessRole.RoleManager), role("bob"));
        row("carol").performLongClick();
        TestApp.idle(casa);
        tap(ShadowDialog.getLatestDialog().findViewById(R.string.btn_delete));
        TestApp.await(() -> row("carol") == null && row("bob") != null);

        assertEquals(AccessRole.getLabel(casa, AccessRole.RoleManager), role("bob"));
        assertNull(casa.getSupportFragmentManager().findFragmentByTag("SitePrivilegesPageAlert"));
    }
}
