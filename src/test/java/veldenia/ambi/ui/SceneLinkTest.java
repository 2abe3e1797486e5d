package veldenia.ambi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static veldenia.ambi.TestApp.tap;

import android.content.Intent;
import android.net.Uri;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.lamp.Lamp;
import veldenia.ambi.TestApp;
import veldenia.ambi.model.Network2;
import veldenia.ambi.pages.PopupFragment;
import veldenia.ambi.pages.UnitGridPage;
import veldenia.regent.R;

/**
 * Scene links veldenia://scene/NETWORK/SCENE and http://scenes.example/scene/NETWORK/SCENE, with a
 * network made in the app and the README start's first lamp paired into it: the link goes back to
 * the scanner page, whose timer (real 1 s ticks) opens the network again, and the scene reaches the
 * lamp once the network's Bluetooth gateway has synced, also when the link comes before the lamp's
 * advertisements have made that gateway. NETWORK is the network's uuid, or 0 for the first listed
 * network.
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
        Lamp lamp = new Lamp("A0:B1:C2:D3:E4:01", 100, 0x1900);
        casa = TestApp.start();
        tap(casa, R.id.networks);
        TestApp.addNetwork(casa, R.string.devices_firmwareRegular, "Home");
        tap(casa, "save");
        Network2 home = casa.getDomain().getSelectedNetwork();
        // More > Devices: the lamp pairs into the open network.
        tap(casa, R.id.tab_more);
        tap(casa, R.id.more_devices);
        TestApp.chooseOnLamp(casa, "A0:B1:C2:D3:E4:01", R.string.btn_pairToSelect);
        TestApp.awaitFrames(() -> TestApp.lampStatus(casa, "A0:B1:C2:D3:E4:01").equals("@Home"));
        // Its scenes, as a sync loads them.
        home.loadFromJson(new JSONObject("{'scenes':[{'sceneID':1,'name':'Dim','units':[{'unit':" + lamp.getUnitId() + ",'state':'40'}]},"
                + "{'sceneID':2,'name':'Full','units':[{'unit':" + lamp.getUnitId() + ",'state':'ff'}]}]}"), false);

        follow("veldenia://scene/" + home.getUuidValue() + "/1");
        assertSame(home, casa.getDomain().getSelectedNetwork());
        TestApp.awaitFrames(() -> lamp.getScene() == 1);
        assertEquals(1, lamp.getScene());

        tap(casa, R.id.tab_more);
        tap(casa, R.id.more_networks);
        tap(casa, R.id.networks_demo);
        follow("http://scenes.example/scene/0/2");
        assertSame(home, casa.getDomain().getSelectedNetwork());
        TestApp.awaitFrames(() -> lamp.getScene() == 2);
        assertEquals(2, lamp.getScene());

        follow("veldenia://scene/0/9");
        assertSame(home, casa.getDomain().getSelectedNetwork());
        assertEquals(2, lamp.getScene());
    }

    @Test
    public void aLinkThatStartedTheAppIsNotFollowedAgainWhenTheAppComesBack() throws Exception {
        casa = TestApp.start();
        tap(casa, R.id.networks);
        TestApp.addNetwork(casa, R.string.devices_firmwareRegular, "Home");
        tap(casa, "save");
        // Its save, due 3 s after the change, runs now.
        casa.getDomain().getSelectedNetwork().fire();
        TestApp.close();

        casa = TestApp.start(new Intent(Intent.ACTION_VIEW, Uri.parse("veldenia://scene/0/1")));
        TestApp.await(() -> casa.getUi().getCurrentPage() instanceof UnitGridPage);
        TestApp.idle(casa);
        tap(casa, R.id.tab_more);
        PopupFragment more = casa.getUi().getCurrentPage();
        TestApp.leaveAndReturn();
        TestApp.idle(casa);
        assertSame(more, casa.getUi().getCurrentPage());
    }
}
