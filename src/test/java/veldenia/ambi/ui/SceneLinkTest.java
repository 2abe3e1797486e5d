package veldenia.ambi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static veldenia.ambi.TestApp.tap;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import veldenia.ambi.TestApp;
import veldenia.ambi.connection.demo.DemoGateway;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Unit;
import veldenia.ambi.pages.UnitGridPage;
import veldenia.regent.R;

/**
 * Scene links veldenia://scene/NETWORK/SCENE and http://scenes.example/scene/NETWORK/SCENE, with a
 * network made in the app: the link goes back to the scanner page, whose timer (real 1 s ticks)
 * opens the network again, and the scene sets its lamps. NETWORK is the network's uuid, or 0 for
 * the first listed network.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneLinkTest {

    @After
    public void closeApp() {
        TestApp.close();
    }

    private Casa casa;

    private void follow(String link) throws InterruptedException {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(casa, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        ShadowLooper.idleMainLooper();
        TestApp.await(() -> casa.getUi().getCurrentPage() instanceof UnitGridPage);
        TestApp.idle(casa);
    }

    @Test
    public void aLinkOpensTheNetworkAndSetsTheScene() throws Exception {
        casa = TestApp.start();
        tap(casa, R.id.networks);
        tap(casa, R.id.networks_add);
        tap(ShadowDialog.getLatestDialog().findViewById(R.string.devices_firmwareRegular));
        ((EditText) casa.findViewById(R.id.network_page_name)).setText("Home");
        tap(casa, "save");
        Network2 home = casa.getDomain().getSelectedNetwork();
        // Its lamp and scenes, as a sync loads them; the lamp answers as the demo gateway does.
        home.loadFromJson(new JSONObject("{'units':[{'deviceID':1,'type':100,'address':'000000000001'}],'scenes':["
                + "{'sceneID':1,'name':'Dim','units':[{'unit':1,'state':'40'}]},{'sceneID':2,'name':'Full','units':[{'unit':1,'state':'ff'}]}]}"), false);
        home.getGatewayManager().addGateway(new DemoGateway(home));
        home.getGatewayManager().connect();
        Unit lamp = home.findUnitById(1);

        follow("veldenia://scene/" + home.getUuidValue() + "/1");
        assertSame(home, casa.getDomain().getSelectedNetwork());
        assertEquals("40", lamp.getState().toHex());

        tap(casa, R.id.tab_more);
        tap(casa, R.id.more_networks);
        tap(casa, R.id.networks_demo);
        follow("http://scenes.example/scene/0/2");
        assertSame(home, casa.getDomain().getSelectedNetwork());
        assertEquals("ff", lamp.getState().toHex());

        follow("veldenia://scene/0/9");
        assertSame(home, casa.getDomain().getSelectedNetwork());
        assertEquals("ff", lamp.getState().toHex());
    }
}
