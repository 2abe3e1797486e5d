package veldenia.ambi;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.conscrypt.Conscrypt;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.hue.HueBridge;
import standin.lamp.Lamp;

import veldenia.ambi.model.MacAddress;
import veldenia.ambi.model.Network2;
import veldenia.ambi.pages.DeviceCell;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import standin.cloud.CloudServer;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Starts the app the way its launcher does, and walks it the way a user would.
 */
public final class TestApp {

    /** The activity the last start() made: the app's static state lives on between tests in one JVM. */
    private static ActivityController<Casa> running;

    /** The host stand-ins startWithHosts() started; close() stops them. */
    public static CloudServer cloud;

    /** The Hue bridge stand-in startHue() started; close() stops it. */
    private static HueBridge hue;

    private TestApp() {
    }

    /**
     * The cloud stand-in runs on this machine and the app starts with it as its custom server.
     */
    public static Casa startWithHosts() {
        cloud = CloudServer.start();
        return start(cloud.url());
    }

    /**
     * The README's start: every host stand-in runs on this machine, two Bluetooth lamps nearby,
     * the cloud as the app's custom server and the Hue bridge restored as found (startHue).
     */
    public static Casa startWithAllHosts() {
        new Lamp("A0:B1:C2:D3:E4:01", 100, 0x1900);
        new Lamp("A0:B1:C2:D3:E4:02", 100, 0x1900);
        Casa casa = startWithHosts();
        startHue(casa);
        return casa;
    }

    /**
     * Casa created, started and resumed; its first page is the scanner page. Its cloud server
     * setting points at a closed port on this machine, so no start reaches an outside host. The
     * lamp grid's first-use hint counts as shown: it would come up 500 ms (model clock) after a
     * grid shows and, while up, keep menus and the dimmer sheet from opening.
     */
    public static Casa start() {
        return start((Intent) null);
    }

    /** As start(), launched by this intent (a scene link or a tag) instead of the launcher's. */
    public static Casa start(Intent launch) {
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return start("http://127.0.0.1:" + port, launch);
    }

    /** As start(), with the custom cloud server of Domain's settings ("server", "localServer") at url. */
    public static Casa start(String cloudUrl) {
        return start(cloudUrl, null);
    }

    private static Casa start(String cloudUrl, Intent launch) {
        // The phone's security provider: Android names Conscrypt AndroidOpenSSL, Robolectric's JVM has it as Conscrypt.
        if (Security.getProvider("AndroidOpenSSL") == null) {
            Security.addProvider(Conscrypt.newProviderBuilder().setName("AndroidOpenSSL").build());
        }
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "regent");
        dir.mkdirs();
        UiUtils.writeFile(new File(dir, "config.plist"), ("{\"server\":2,\"localServer\":\"" + cloudUrl + "\",\"unitGridHintShown\":true}").getBytes());
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = launch != null ? launch : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        running = Robolectric.buildActivity(Casa.class, launcher).setup();
        Casa casa = running.get();
        ShadowLooper.idleMainLooper();
        return casa;
    }

    /**
     * Brings up the Hue bridge stand-in on this machine with two lights, "Desk" (extended color)
     * and "Hall" (dimmable), and points the started app at it through the saved bridge entry
     * HueConnector restores (see the README); the connector then runs as from the app's start, so
     * Nearby devices and the scanner page offer the bridge for pairing.
     */
    public static HueBridge startHue(Casa casa) {
        try {
            hue = new HueBridge("001788aabbcc");
            hue.addLight("Desk", "Extended color light");
            hue.addLight("Hall", "Dimmable light");
            casa.getHueConnector().restoreGateways(hue.savedEntry());
        } catch (IOException | org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        casa.getHueConnector().onStart();
        return hue;
    }

    /**
     * Closes the app that start() made, as leaving it does: its pages, menus and dimmer sheet
     * detach and clear the static flags they set, which would otherwise carry into the next test
     * of this JVM. Each test that starts the app calls it when it ends.
     * The stand-in lamps stop too.
     */
    public static void close() {
        if (running != null && !running.get().isDestroyed()) {
            running.pause().stop().destroy();
        }
        running = null;
        if (cloud != null) {
            cloud.stop();
            cloud = null;
        }
        if (hue != null) {
            hue.stop();
            hue = null;
        }
        Lamp.closeAll();
    }

    /** Leaves the app as close() does, its stand-ins still running, and starts it again with the cloud stand-in as its server. */
    public static Casa restart() {
        running.pause().stop().destroy();
        return start(cloud.url());
    }

    /** The user leaves the app, which stops it, and comes back to it. */
    public static void leaveAndReturn() {
        running.pause().stop().restart().resume();
        ShadowLooper.idleMainLooper();
    }

    /** The row Nearby devices shows for the lamp with this address, once its fixture record is known. */
    public static View lampRow(Casa casa, String address) {
        ListView list = casa.findViewById(R.id.device_lamps);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            DeviceCell cell = (DeviceCell) list.getChildAt(i).getTag();
            if (cell.getDevice().getGatewayModel().equals(MacAddress.parse(address)) && cell.getDevice().getScene().isLoaded()) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The status line of the lamp's row on Nearby devices, "" while the row is not shown. */
    public static String lampStatus(Casa casa, String address) {
        View row = lampRow(casa, address);
        return row == null ? "" : ((TextView) row.findViewById(R.id.lamp_status)).getText().toString();
    }

    /** On Nearby devices: taps the lamp's row once it shows, then the item of the menu it opens. */
    public static void chooseOnLamp(Casa casa, String address, int item) throws InterruptedException {
        tap(lampMenu(casa, address).findViewById(item));
    }

    /** On Nearby devices: taps the lamp's row once it shows; the menu it opens. */
    public static Dialog lampMenu(Casa casa, String address) throws InterruptedException {
        awaitFrames(() -> lampRow(casa, address) != null);
        ListView list = casa.findViewById(R.id.device_lamps);
        list.performItemClick(lampRow(casa, address), list.getPositionForView(lampRow(casa, address)), 0);
        ShadowLooper.idleMainLooper();
        return ((DialogFragment) casa.getSupportFragmentManager().findFragmentByTag("DeviceMenu")).getDialog();
    }

    /** A request of another phone to the cloud stand-in, its session in this header. */
    public static JSONObject callCloud(String method, String path, String header, String session, JSONObject body) throws Exception {
        HttpURLConnection request = (HttpURLConnection) new URL(cloud.url() + "/api/" + path).openConnection();
        request.setRequestMethod(method);
        request.setRequestProperty("Content-Type", "application/json");
        request.setRequestProperty(header, session);
        request.setDoOutput(true);
        request.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        String reply = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return reply.isEmpty() ? null : new JSONObject(reply);
    }

    /** Taps the scanner page's demo row and returns the network it opens. */
    public static Network2 openDemo(Casa casa) {
        View demo = casa.findViewById(R.id.demo);
        demo.performClick();
        idle(casa);
        return casa.getDomain().getSelectedNetwork();
    }

    /**
     * Runs what is due on the main looper and on the model's dispatcher thread (DelayedDispatcher:
     * the network's gateway steps and timeouts), and what that posts back.
     */
    public static void idle(Casa casa) {
        ShadowLooper.idleMainLooper();
        Handler dispatcher = casa.getDomain().getHandler();
        if (dispatcher != null) {
            Shadows.shadowOf(dispatcher.getLooper()).idle();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Taps the shown, enabled view with this id, as a user would. */
    public static void tap(Casa casa, int id) {
        tap(casa.findViewById(id));
    }

    /**
     * Taps the shown, enabled view carrying this tag: an action bar button ("done", "cancel",
     * "add" ...) or a list row tagged with its model object.
     */
    public static void tap(Casa casa, Object tag) {
        tap(casa.getWindow().getDecorView().findViewWithTag(tag));
    }

    /** On the network list: + > this grade, and the new network's name typed on its create page. */
    public static void addNetwork(Casa casa, int grade, String name) {
        tap(casa, R.id.networks_add);
        tap(((DialogFragment) casa.getSupportFragmentManager().findFragmentByTag("SelectNetworkType")).getDialog().findViewById(grade));
        ((EditText) casa.findViewById(R.id.network_page_name)).setText(name);
    }

    /** Taps this view, which must be shown and enabled, as a user would. */
    public static void tap(View view) {
        if (view == null || !view.isShown() || !view.isEnabled()) {
            throw new AssertionError("not tappable: " + view);
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * A finger down and up on the view's centre, each event 50 ms (model clock) after the last; the
     * tap is confirmed once the double-tap time is over. The looper idles only after the last
     * event: while an animation runs (the UI timer's cloud indicator fades in at any moment), each
     * frame moves the model clock on, so idling between the events could outlast the double-tap time.
     */
    public static void touch(View view, int taps) {
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < 2 * taps; i++, time += 50) {
            int action = i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP;
            MotionEvent event = MotionEvent.obtain(time - i % 2 * 50, time, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** Lets the app run, frames included (20 ms of model time each), until done holds (at most 20 s). */
    public static void awaitFrames(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** Idles the main looper until done holds, while a 127.0.0.1 server of the test answers on its own thread (at most 30 s). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }
}
