package veldenia.ambi;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import veldenia.ambi.model.Network2;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Starts the app the way its launcher does, and walks it the way a user would.
 */
public final class TestApp {

    private TestApp() {
    }

    /**
     * Casa created, started and resumed; its first page is the scanner page. Its cloud server
     * setting points at a closed port on this machine, so no start reaches an outside host.
     */
    public static Casa start() {
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return start("http://127.0.0.1:" + port);
    }

    /** As start(), with the custom cloud server of Domain's settings ("server", "localServer") at url. */
    public static Casa start(String cloudUrl) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "regent");
        dir.mkdirs();
        UiUtils.writeFile(new File(dir, "config.plist"), ("{\"server\":2,\"localServer\":\"" + cloudUrl + "\"}").getBytes());
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Casa casa = Robolectric.buildActivity(Casa.class, launcher).setup().get();
        ShadowLooper.idleMainLooper();
        return casa;
    }

    /** Taps the scanner page's demo row and returns the network it opens. */
    public static Network2 openDemo(Casa casa) {
        View demo = casa.findViewById(R.id.demo);
        demo.performClick();
        ShadowLooper.idleMainLooper();
        return casa.getDomain().getSelectedNetwork();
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

    private static void tap(View view) {
        if (view == null || !view.isShown() || !view.isEnabled()) {
            throw new AssertionError("not tappable: " + view);
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }
}
