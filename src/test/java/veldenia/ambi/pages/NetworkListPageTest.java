package veldenia.ambi.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static veldenia.ambi.TestApp.tap;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import veldenia.ambi.TestApp;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.NetworkStatus;
import veldenia.ambi.ui.Casa;
import veldenia.regent.R;

/**
 * More, Networks: the list shows the known networks by name, hides while there are none, and a
 * tap on a loaded network opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkListPageTest {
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
}
