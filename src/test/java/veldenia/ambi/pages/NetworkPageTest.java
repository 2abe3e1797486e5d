package veldenia.ambi.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static veldenia.ambi.TestApp.tap;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import veldenia.ambi.TestApp;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.NetworkType;
import veldenia.ambi.ui.Casa;
import veldenia.regent.R;

/**
 * More, Network setup, Settings: the network page edits the open network's settings (name, icon,
 * location on a map), and Save stores them on the network; Sharing edits its network type. A
 * network made from Networks > + keeps its first rename once shared (cloud stand-in), and the icon
 * picked while making it across a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkPageTest {

    @After
    public void closeApp() {
        TestApp.close();
    }

    @Test
    public void saveRenamesTheNetwork() {
        Casa casa = TestApp.start();
        Network2 demo = TestApp.openDemo(casa);
        tap(casa, R.id.tab_more);
        tap(casa, R.id.more_network_setup);
        tap(casa, R.id.more_network_setup_settings);
        EditText name = casa.findViewById(R.id.network_page_name);
        assertEquals("Demo", name.getText().toString());

        name.setText("Cottage");
        assertEquals("Demo", demo.name());
        tap(casa, "save");

        assertEquals("Cottage", demo.name());
    }

    /** The demo network's page, from the scanner page through More and Network setup to the row. */
    private static Casa openSetup(int row) {
        Casa casa = TestApp.start();
        TestApp.openDemo(casa);
        tap(casa, R.id.tab_more);
        tap(casa, R.id.more_network_setup);
        tap(casa, row);
        return casa;
    }

    /** The page's icon row, Gallery, and a 40 x 30 picture picked there (an activity result). */
    static void pickIcon(Casa casa) throws IOException {
        tap(casa, R.id.network_page_icon);
        tap(ShadowDialog.getLatestDialog().findViewById(R.string.lamp_useGallery));
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(casa).getNextStartedActivityForResult();
        File image = new File(casa.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Shadows.shadowOf(casa).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
    }

    @Test
    public void aPickedImageBecomesTheNetworkIcon() throws IOException {
        Casa casa = openSetup(R.id.more_network_setup_settings);
        pickIcon(casa);
        tap(casa, "save");

        assertEquals(200, casa.getDomain().getSelectedNetwork().getIcon().getBitmapOrDefault(null).getWidth());
    }

    @Test
    public void locationOpensTheMap() {
        Casa casa = openSetup(R.id.more_network_setup_settings);
        tap(casa, R.id.network_page_location_text);

        assertTrue(casa.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof SupportMapFragment);
    }

    @Test
    public void sharingPicksTheNetworkType() {
        Casa casa = openSetup(R.id.more_network_setup_sharing);
        tap(casa, R.id.network_page_type_text);
        tap(casa, NetworkType.NetworkTypeProtected);

        TextView type = casa.findViewById(R.id.network_page_type_text);
        assertEquals(NetworkPage.networkTypeName(casa, NetworkType.NetworkTypeProtected), type.getText().toString());
        assertTrue(casa.findViewById(R.id.network_page_guest).isShown());
    }

    /** From the scanner page, Networks > + > Regular: the create page with this name typed. */
    private static void startNetwork(Casa casa, String name) {
        tap(casa, R.id.networks);
        TestApp.addNetwork(casa, R.string.devices_firmwareRegular, name);
    }

    /** Done on the open network's page: it closes once the network is saved (and synced with the cloud). */
    private static void done(Casa casa) throws InterruptedException {
        tap(casa, "save");
        TestApp.awaitFrames(() -> !(casa.getUi().getCurrentPage() instanceof NetworkPage));
    }

    @Test
    public void theFirstRenameOfANetworkJustSharedIsKept() throws Exception {
        Casa casa = TestApp.startWithHosts();
        startNetwork(casa, "Loft");
        done(casa);
        Network2 loft = casa.getDomain().getSelectedNetwork();
        tap(casa, R.id.tab_more);
        tap(casa, R.id.more_network_setup);
        tap(casa, R.id.more_network_setup_sharing);
        tap(casa, R.id.network_page_type_text);
        tap(casa, NetworkType.NetworkTypeOpen);
        ((EditText) casa.findViewById(R.id.network_page_email)).setText("ada@example.org");
        ((EditText) casa.findViewById(R.id.network_page_managerpw)).setText("secret");
        done(casa);

        tap(casa, R.id.more_network_setup_settings);
        ((EditText) casa.findViewById(R.id.network_page_name)).setText("Loft Studio");
        done(casa);

        assertEquals("Loft Studio", loft.name());
    }

    @Test
    public void anIconPickedWhileCreatingANetworkIsThereAfterARestart() throws Exception {
        Casa casa = TestApp.start();
        startNetwork(casa, "Garden House");
        pickIcon(casa);
        done(casa);
        Network2 garden = casa.getDomain().getSelectedNetwork();
        // The network is saved 3 s after its last change.
        File saved = new File(casa.getDomain().getDataDirectory(), "place" + garden.getPlaceIndex() + "/network.json");
        TestApp.awaitFrames(() -> {
            TestApp.idle(casa);
            return saved.exists();
        });
        TestApp.close();

        Casa again = TestApp.start();
        assertEquals(200, again.getDomain().findNetworkByIndex(garden.getPlaceIndex()).getImage().getWidth());
    }
}
