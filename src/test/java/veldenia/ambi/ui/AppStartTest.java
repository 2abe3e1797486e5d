package veldenia.ambi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import standin.lamp.Lamp;

import veldenia.ambi.TestApp;
import veldenia.ambi.model.Network2;
import veldenia.ambi.pages.ScannerFragment;
import veldenia.ambi.pages.UnitGridPage;
import veldenia.regent.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * The README's start command: starts the app from its launcher with the host stand-ins running,
 * prints what the first page shows and saves its screen to target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class AppStartTest {

    @After
    public void closeApp() {
        TestApp.close();
    }

    @Test
    public void launcherStartsToTheScannerPage() throws Exception {
        Casa casa = TestApp.startWithAllHosts();
        assertEquals(Intent.ACTION_MAIN, casa.getIntent().getAction());
        assertEquals(Casa.class.getName(), casa.getIntent().getComponent().getClassName());
        assertTrue(casa.getUi().getCurrentPage() instanceof ScannerFragment);
        // The app reaches the cloud stand-in: the reply to its init is kept.
        TestApp.await(() -> casa.getDomain().getInitData() != null);
        assertNotNull(casa.getDomain().getInitData());

        View screen = casa.getWindow().getDecorView();
        int width = casa.getResources().getDisplayMetrics().widthPixels;
        int height = casa.getResources().getDisplayMetrics().heightPixels;
        screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, width, height);
        StringBuilder shown = new StringBuilder();
        print(screen, "", shown);
        System.out.print(shown);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/app-start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to " + png.getAbsolutePath());

        // Every row the page shows carries its label.
        for (int id : new int[] {R.id.networks_label, R.id.devices_label, R.id.demo_label, R.id.account_label}) {
            TextView label = casa.findViewById(id);
            assertTrue(label.isShown());
            assertTrue(casa.getResources().getResourceEntryName(id), label.getText().length() > 0);
        }
    }

    /** The start's two stand-in lamps: Nearby devices lists them, not paired, and prints their rows. */
    @Test
    public void nearbyDevicesListsTwoStandInLamps() throws InterruptedException {
        Casa casa = TestApp.startWithAllHosts();
        TestApp.tap(casa, R.id.devices);
        ListView lamps = casa.findViewById(R.id.device_lamps);
        TestApp.awaitFrames(() -> lamps.getChildCount() >= 2);
        StringBuilder shown = new StringBuilder();
        print(lamps, "", shown);
        System.out.print(shown);
        assertEquals(2, lamps.getChildCount());
        for (int i = 0; i < 2; i++) {
            TextView status = lamps.getChildAt(i).findViewById(R.id.lamp_status);
            assertEquals(casa.getString(R.string.devices_stateUnpaired), status.getText().toString());
        }
    }

    /** Two lamps nearby and the app started: about 4 s later it offers them. */
    private static Casa startWithTheOfferOfTwoLamps() throws InterruptedException {
        new Lamp("A0:B1:C2:D3:E4:01", 100, 0x1900);
        new Lamp("A0:B1:C2:D3:E4:02", 100, 0x1900);
        Casa casa = TestApp.startWithHosts();
        TestApp.awaitFrames(() -> casa.findViewById(R.id.found_title) != null);
        return casa;
    }

    /**
     * About 4 s after the start the app offers the two lamps found nearby; Back closes the offer
     * for good (no Hue bridge runs here, so nothing else is offered next).
     */
    @Test
    public void backClosesTheOfferOfTheLampsFound() throws InterruptedException {
        Casa casa = startWithTheOfferOfTwoLamps();
        assertEquals("Pair 2 devices", ((TextView) casa.findViewById(R.id.found_title)).getText().toString());

        TestApp.tap(casa, "back");
        long until = System.currentTimeMillis() + 3000;
        TestApp.awaitFrames(() -> System.currentTimeMillis() > until);
        assertNull(casa.findViewById(R.id.found_title));
        assertTrue(casa.findViewById(R.id.devices).isShown());
    }

    /**
     * The permissions the start asks for are not granted yet: the offer of the lamps found comes
     * up while the system asks, and denying them all leaves it open (only a grant starts over).
     */
    @Test
    public void denyingThePermissionsKeepsTheOfferOpen() throws InterruptedException {
        Casa casa = startWithTheOfferOfTwoLamps();

        ShadowActivity.PermissionsRequest asked = shadowOf(casa).getLastRequestedPermission();
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        casa.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        ShadowLooper.idleMainLooper();
        assertNotNull(casa.findViewById(R.id.found_title));
        assertTrue(casa.findViewById(R.id.found_title).isShown());
    }

    /**
     * The offer's Select network > + > Regular, named, Save: both lamps found pair into the new
     * network, the offer closes and the network opens.
     */
    @Test
    public void theOfferPairsTheLampsFoundIntoANewNetwork() throws InterruptedException {
        Lamp one = new Lamp("A0:B1:C2:D3:E4:01", 100, 0x1900);
        Lamp two = new Lamp("A0:B1:C2:D3:E4:02", 100, 0x1900);
        Casa casa = TestApp.startWithHosts();
        TestApp.awaitFrames(() -> casa.findViewById(R.id.found_title) != null);
        TestApp.tap(casa, R.id.found_select);
        TestApp.addNetwork(casa, R.string.devices_firmwareRegular, "Home");
        TestApp.tap(casa, "save");
        TestApp.awaitFrames(() -> casa.getUi().getCurrentPage() instanceof UnitGridPage);
        Network2 home = casa.getDomain().getNetworksSnapshot().get(0);
        assertEquals(home, casa.getDomain().getSelectedNetwork());
        assertNull(casa.findViewById(R.id.found_title));
        long id = Long.parseLong(home.getUuidValue(), 16);
        TestApp.await(() -> one.getNetworkId() == id && two.getNetworkId() == id);
    }

    @Test
    public void sceneLinksOpenCasa() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        for (String link : new String[] {"veldenia://scene/1/2", "http://scenes.example/scene/1/2"}) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
            ResolveInfo info = pm.resolveActivity(intent, 0);
            assertEquals(link, Casa.class.getName(), info.activityInfo.name);
        }
        assertNull(pm.resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://scenes.example/other/1/2")), 0));
    }

    /** One line per shown view: its class, id and text, indented by depth. */
    private static void print(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        out.append(indent).append(view.getClass().getSimpleName());
        if (view.getId() > 0) {
            try {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                out.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView)
            out.append(" \"").append(((TextView) view).getText()).append('"');
        out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                print(group.getChildAt(i), indent + "  ", out);
        }
    }
}
