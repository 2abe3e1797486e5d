package veldenia.ambi.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;
import static veldenia.ambi.TestApp.tap;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import veldenia.ambi.TestApp;
import veldenia.ambi.model.AccessRole;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.NetworkStatus;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

/**
 * More, Networks: the list shows the known networks by name, hides while there are none, and a
 * tap on a loaded network opens it. Deleting a shared network deletes it in the cloud (the
 * cloud stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkListPageTest {

    @After
    public void closeApp() {
        TestApp.close();
    }

    private Casa casa;

    private Network2 add(String name, String uuid) throws Exception {
        Network2 network = casa.getDomain().createNetwork();
        network.loadFromJson(new JSONObject().put("name", name).put("uuid", uuid), false);
        network.setStatus(NetworkStatus.NetworkStatusLoaded);
        casa.getDomain().addNetwork(network);
        return network;
    }

    @Test
    public void listsTheKnownNetworksAndATapOpensOne() throws Exception {
        casa = TestApp.start();
        TestApp.openDemo(casa);
        tap(casa, R.id.tab_more);
        tap(casa, R.id.more_networks);
        ViewGroup list = casa.findViewById(R.id.network_list);
        assertEquals(View.GONE, list.getVisibility());
        // The open demo is not offered again.
        assertEquals(View.GONE, casa.findViewById(R.id.networks_demo).getVisibility());

        Network2 office = add("Office", "u-office");
        add("home", "u-home");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        list = casa.findViewById(R.id.network_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getChildCount());
        assertEquals("home", ((TextView) list.getChildAt(0).findViewById(R.id.network_item_label)).getText().toString());
        assertEquals("Office", ((TextView) list.getChildAt(1).findViewById(R.id.network_item_label)).getText().toString());

        tap(casa, office);
        assertSame(office, casa.getDomain().getSelectedNetwork());
        assertSame(office, ((UnitGridPage) casa.getUi().getCurrentPage()).network);
    }

    @Test
    public void deletingASharedNetworkDeletesItInTheCloud() throws Exception {
        casa = TestApp.startWithHosts();
        TestApp.openDemo(casa);
        tap(casa, R.id.tab_more);
        tap(casa, R.id.more_networks);
        Network2 office = add("Office", "u-office");
        // Shared: the cloud made it and handed out its id and a session.
        casa.getDomain().getCloudConnector().createNetwork(office, null);
        TestApp.await(() -> office.getSession() != null);
        office.setRole(AccessRole.RoleAdmin);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        View row = casa.getWindow().getDecorView().findViewWithTag(office);
        ((NetworkListPage) casa.getUi().getCurrentPage()).showResetDialog(row);
        AlertDialog dialog = (AlertDialog) ((UiUtils.DialogHandle) casa.getSupportFragmentManager().findFragmentByTag("deleteNetwork")).getDialog();
        Matcher code = Pattern.compile("code (\\d+)").matcher(((TextView) dialog.findViewById(android.R.id.message)).getText());
        assertTrue(code.find());
        ((EditText) dialog.findViewById(R.id.resetemail)).setText(code.group(1));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TestApp.await(() -> !casa.getDomain().getNetworks().contains(office));
        // The cloud took the delete: no "failed to delete" toast.
        assertNull(ShadowToast.getLatestToast());
        assertFalse(casa.getDomain().getNetworks().contains(office));
    }
}
