/*
 * The app's main activity, which wires injected connectors, cloud streams, broadcast receivers and
 * a crash handler around the activity lifecycle. onCreate injects the fields, builds a default
 * CloudStream plus one stream per enabled foreign gateway, and asks for the required permissions
 * before calling startOver. Each onStart registers the connectivity and shutdown receivers and the
 * crash handler. On the first start it then sends the launch intent through onNewIntent, which
 * handles deep links and NFC tags. A "gw" file in the data directory records whether this device
 * is a network's gateway. onStop keeps the receivers registered while that holds, and the crash
 * handler reads the file to decide on a restart.
 */
package veldenia.ambi.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;

import veldenia.ambi.di.dagger.factory.DaggerFragmentFactory;
import veldenia.ambi.di.dagger.factory.ViewModelFactory;
import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.gateway.hue.HueConnector;
import veldenia.ambi.gateway.remote.CloudStream;
import veldenia.ambi.gcm.Gcm;
import veldenia.ambi.iap.Iap;
import veldenia.ambi.model.DeviceVariants;
import veldenia.ambi.model.Domain;
import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Scene2;
import veldenia.ambi.pages.ActionMenuFragment;
import veldenia.ambi.pages.DolphinNfcPage;
import veldenia.ambi.pages.HelpFragment;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.base.BaseViewModelActivity;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.PermissionChecker;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import dagger.android.AndroidInjection;
import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.HasAndroidInjector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Casa extends BaseViewModelActivity<CasaViewModel> implements HasAndroidInjector, FragmentManager.OnBackStackChangedListener {

    /**
     * Holds the streams made by createStream. A configured bridge is stored as "@" plus its
     * gateway name; a stream asked for by plain URL is stored under that URL. createStream
     * replaces any entry that has the same key.
     */
    private final Map<String, CloudStream> streams = new HashMap<>();
    private final BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);
    private final BroadcastReceiver powerOffReceiver = new PowerOffReceiver(this);

    private CloudStream cloudStream;
    /**
     * Set in onRestart and cleared in onResume, onStop and wasRestarted. onStart reads it after
     * onRestart has run, so a restart does not handle the launch intent again.
     */
    private boolean restarted;
    private Object attachment;
    /**
     * Holds the listener for the one pending request made with code 100. A second checkPermissions
     * call before the result arrives replaces it.
     */
    private ResultListener permissionCallback;

    /**
     * None of these fields is assigned in this class. AndroidInjection.inject runs first in
     * onCreate, before the code here reads them.
     */
    DeviceVariants appInfo;
    Domain domain;
    UI ui;
    Iap iap;
    CloudConnector cloud;
    BluetoothConnector bluetooth;
    HueConnector hue;
    BluetoothAdapter bluetoothAdapter;
    PermissionChecker permissionHelper;
    ViewModelFactory viewModelFactory;
    DispatchingAndroidInjector<Object> fragmentInjector;
    ConnectivityManager connectivity;
    DeviceVariants.VariantSelection appInfoProvider;
    Gcm gcm;
    EventDispatcher eventDispatcher;
    DaggerFragmentFactory pageListener;
    NfcAdapter nfcAdapter;


    /**
     * Clears the selected network and site. It is called from onDestroy and by PowerOffReceiver
     * when the device shuts down.
     */
    final void resetPages() {

        ui.selectNetwork(null, false);
        ui.selectSite(null);

    }


    /**
     * Wraps whichever default handler is current, so that handler still runs after the crash is
     * saved. This runs on every onStart; a handler an earlier start installed is replaced, not
     * wrapped again.
     */
    private void installCrashHandler() {

        Thread.UncaughtExceptionHandler defExHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (defExHandler instanceof CrashHandler) {

            defExHandler = ((CrashHandler) defExHandler).previousHandler;

        }
        CasaLog.info("default exception handler " + defExHandler + " activity=" + this + " application=" + getApplication());
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this, defExHandler));

    }


    private void connectBridges() {

        JSONObject jsonObject = domain.getForeignGateway();
        if (jsonObject != null) {

            JSONArray array = jsonObject.names();
            if (array != null && array.length() > 0) {

                int index = 0;
                while (index < array.length()) {

                    String code = array.optString(index);
                    JSONObject current = jsonObject.optJSONObject(code);
                    if (current != null) {

                        String bridgeUrl = current.optString("bridgeURL");
                        if (current.optBoolean("enabled")) {

                            createStream("@" + code, bridgeUrl);

                        }
                    }
                    index++;
                }
            }
        }
    }

    private void registerConnectivityReceiver() {

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        registerReceiver(connectivityReceiver, filter);

    }


    private void registerShutdownReceiver() {

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SHUTDOWN);
        // A second power-off action is matched alongside ACTION_SHUTDOWN, and both reach the same
        // receiver.
        filter.addAction("android.intent.action.QUICKBOOT_POWEROFF");
        registerReceiver(powerOffReceiver, filter);

    }

    /**
     * True as soon as any network in the snapshot reports this device as its gateway, and false
     * for an empty list. updateGatewayFlag and onStop depend on this result.
     */
    private boolean hasActiveNetwork() {

        java.util.List<Network2> list = domain.getNetworksSnapshot();
        for (Network2 iter : list) {

            if (iter.isThisDeviceGateway()) {

                return true;
            }
        }
        return false;
    }

    private CloudStream createStream(String code, String bridgeUrl) {

        if (bridgeUrl == null || code == null) {

            return null;
        }
        URI uri = null;
        try {

            uri = new URI(bridgeUrl);
            if (!uri.isAbsolute()) uri = new URI("http://" + bridgeUrl);
            String scheme = uri.getScheme();
            if (scheme == null || scheme.length() == 0 || !scheme.equals("http") && !scheme.equals("https") && !scheme.equals("ws") && !scheme.equals("wss")) {

                return null;
            }
        } catch (URISyntaxException ex) {

            CasaLog.error("createFor(" + code + "," + bridgeUrl + "): " + ex, ex);
            return null;

        }
        CasaLog.info("created stream " + code + ", " + uri);
        CloudStream cloudStream = new CloudStream(getLifecycle(), domain, uri);
        streams.put(code, cloudStream);
        return cloudStream;

    }


    /**
     * Called from CrashHandler while a thread is dying, so every Throwable is caught and only
     * logged. The report has one line of time, version, build time, thread and exception, followed
     * by the stack trace. It is built in memory and then written in one call to the "crash" file,
     * which hasCrashReport, readCrashReport and clearCrashReport also use.
     */
    void saveCrash(Thread thread, Throwable th) {

        try {

            File file = new File(domain.getDataDirectory(), "crash");
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            PrintStream printStream = new PrintStream(stream);
            printStream.append(Calendar.getInstance().getTime().toString());
            printStream.append(": uncaught exception version=").append(getAppVersion())
                       .append(" buildtime=").append(UiUtils.buildTime(this))
                       .append(" thread=").append(String.valueOf(thread)).append(" ex=").append(String.valueOf(th));
            printStream.append('\n');
            th.printStackTrace(printStream);
            printStream.flush();
            UiUtils.writeBytes(file, stream.toByteArray());

        } catch (Throwable ex) {

            CasaLog.error("saveCrash " + ex, ex);
        }
    }

    /**
     * Runs on every onStart. The crash handler is installed last, after both receivers are
     * registered.
     */
    private void initListeners() {

        registerConnectivityReceiver();
        registerShutdownReceiver();
        installCrashHandler();

    }

    /**
     * The id "0" picks the first network in the snapshot, or null when there are none. Any other
     * id goes to findOrCreateNetwork.
     */
    private Network2 findNetwork(String id) {

        if (UiUtils.equal(id, "0")) {

            java.util.List<Network2> list = domain.getNetworksSnapshot();
            return list.size() > 0 ? list.get(0) : null;

        } else {

            return domain.findOrCreateNetwork(id, true);
        }
    }

    private void unregisterReceivers() {

        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(powerOffReceiver);

    }

    /**
     * A null code looks up the "default" entry. The result is null when there is no gateway JSON,
     * no such entry, or no bridgeURL in it.
     */
    private String getBridgeUrl(String code) {

        JSONObject jsonObject = domain.getForeignGateway();
        if (jsonObject != null) {

            JSONObject gateway = jsonObject.optJSONObject(code == null ? "default" : code);
            return gateway != null ? gateway.optString("bridgeURL", null) : null;
        }
        return null;
    }

    /**
     * Returns true for every ACTION_VIEW intent, whether or not the link matched, so onNewIntent
     * then skips the NFC check. It returns false for any other action.
     */
    private boolean handleDeepLink(Intent intent) {

        if (Intent.ACTION_VIEW.equals(intent.getAction())) {

            String[] parts = null;
            Uri uri = intent.getData();
            if (uri != null) {

                String scheme = uri.getScheme();
                if (scheme != null) {

                    String host = uri.getHost();
                    if (host != null) {

                        String path;
                        if (scheme.equalsIgnoreCase("veldenia")) {

                            if (host.equalsIgnoreCase("scene")) {

                                CasaLog.info("deeplink to " + uri);
                                path = uri.getPath();
                                if (path != null && path.startsWith("/")) {

                                    CasaLog.info("path " + path);
                                    // For example, the path "/net1/5" splits into "", "net1" and
                                    // "5".
                                    parts = path.split("/");

                                }
                            }

                        } else if (scheme.equalsIgnoreCase("http") && host.equalsIgnoreCase("scenes.example")) {

                            path = uri.getPath();
                            if (path != null && path.startsWith("/scene/")) {

                                CasaLog.info("deeplink to " + uri);
                                // Cutting off the first six characters keeps the slash before the
                                // network id, so "/scene/net1/5" becomes "/net1/5" and splits the
                                // same way as the custom-scheme form.
                                parts = path.substring(6).split("/");

                            }
                        }
                    }
                }
            }
            // Exactly three parts are needed: the leading empty part, the network id and the scene
            // id. A path like "/net1/5/x" gives four parts and opens nothing.
            if (parts != null && parts.length == 3) {

                String netowrkId = parts[1];
                int sceneId = UiUtils.parseInt(parts[2], 10);
                Network2 network = findNetwork(netowrkId);
                if (network != null) {

                    CasaLog.info("open network " + netowrkId + " with scene " + sceneId);
                    // The splash screen is shown first. The scene is then set to full brightness
                    // in a lambda passed to network.runWhenReady, and only if the parsed id
                    // matches a scene.
                    ui.returnToSplashScreen(network);
                    network.runWhenReady(() -> {

                          Scene2 scene = network.findSceneById(sceneId);
                          if (scene != null) {

                              CasaLog.info("activate scene " + scene);
                              scene.setBrightness(1.0f);
                          }
                      });

                    return true;
                }
            }

            return true;

        }
        return false;
    }

    /**
     * Returns a new instance on each call because SimpleDateFormat is not thread-safe. Locale.US
     * keeps the 14-digit output in ASCII digits.
     */
    public static SimpleDateFormat createTimestampFormat() {

        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

    }

    /**
     * Returns the connector's central state, or 0 when there is no connector. getDeviceName treats
     * a value above 0 as active.
     */
    public int getConnectedDeviceCount() {

        BluetoothConnector central = bluetooth;
        return central != null ? central.getCentralState() : 0;

    }

    public FragmentManager fragmentManager() {

        return super.getSupportFragmentManager();

    }

    public boolean hasCamera() {

        PackageManager pm = getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);

    }

    public boolean hasCrashReport() {

        return new File(domain.getDataDirectory(), "crash").exists();

    }

    public HueConnector getHueConnector() {

        return hue;

    }

    public boolean hasGatewayFlag() {

        return new File(domain.getDataDirectory(), "gw").exists();

    }


    /**
     * Reads and clears the flag. It returns true only if called after onRestart and before
     * onResume, and only once.
     */
    public boolean wasRestarted() {

        boolean flag = restarted;
        restarted = false;
        CasaLog.info("isRestarted " + flag);
        return flag;

    }

    /**
     * Masks the size bits of screenLayout, so both LARGE and XLARGE count as a tablet.
     */
    public boolean isTablet() {

        final int screenSize = getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;

        return (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE);

    }

    public NfcAdapter getNfcAdapter() {

        return nfcAdapter;

    }

    /**
     * The connector is stopped and destroyed before it is started again.
     */
    public void restartBluetooth() {

        if (bluetooth != null) {

            bluetooth.onStop();
            bluetooth.onDestroy();
            bluetooth.onStart();

        }
    }

    public void restartHue() {

        hue.onStop();
        hue.onStart();

    }


    /**
     * Keeps the "gw" file in step with hasActiveNetwork: it is created while this device is a
     * gateway and deleted otherwise.
     */
    public void updateGatewayFlag() {

        File file = new File(domain.getDataDirectory(), "gw");
        if (hasActiveNetwork()) {

            try {

                // Nothing is logged if the file already exists or if createNewFile reports that it
                // was not created.
                if (file.exists() || !file.createNewFile()) return;
                CasaLog.info("created " + file);

            } catch (IOException ex) {

                CasaLog.error("failed to create " + file + ": " + ex, ex);

            }

        } else if (file.exists()) {

            CasaLog.info((!file.delete() ? "failed to delete " : "deleted ") + file);

        }
    }

    /**
     * The selected network is captured before the selection is cleared, so the splash screen still
     * receives it.
     */
    public void startOver() {

        CasaLog.info("startOver");
        Network2 network2 = domain.getSelectedNetwork();
        ui.selectNetwork(null, false);
        ui.selectSite(null);
        ui.applyTheme(domain.getVendorId(), false);
        ui.returnToSplashScreen(network2);

    }

    public CloudStream getCloudStream() {

        return cloudStream;

    }

    public UI getUi() {

        return ui;

    }

    /**
     * Only the device part has its spaces replaced. For example, platform P, version 1.2,
     * manufacturer "Maker", model "X 1" and release 9 give "P/1.2 Maker_X_1/9".
     */
    public String buildUserAgent() {

        String platformAndVersion = getPlatform().name() + "/" + getAppVersion();
        StringBuilder builder = new StringBuilder();
        builder.append(Build.MANUFACTURER).append("_");
        builder.append(Build.MODEL).append("/").append(Build.VERSION.RELEASE);
        platformAndVersion += " " + builder.toString().replace(" ", "_");
        CasaLog.info("userAgent=" + platformAndVersion);
        return platformAndVersion;

    }

    public DeviceVariants.VariantConfig getClientInfo() {

        return appInfoProvider.getConfig();
    }

    public DeviceVariants getAppInfo() {

        return appInfo;
    }

    public DeviceVariants.Variant getPlatform() {

        return appInfoProvider.getVariant();
    }

    /**
     * The same constant is the fallback in getAppVersion.
     */
    public String getDefaultVersion() {

        return "20190705";
    }

    public CloudStream getStream(String code) {

        if (code == null) code = "@default";
        CloudStream stream = streams.get(code);
        if (stream == null) {

            String bridgeUrl = null;
            if (code.startsWith("@")) bridgeUrl = getBridgeUrl(code.substring(1));
            else bridgeUrl = code;
            if (bridgeUrl == null) {

                return null;

            }
            stream = createStream(code, bridgeUrl);
            if (stream != null) stream.onStart();

        }
        return stream;

    }


    @Override
    public void onAttachFragment(Fragment fragment) {

        CasaLog.info("onAttachFragment " + fragment);
        super.onAttachFragment(fragment);
        // Every attached fragment's tag is passed to ui.sendGA.
        ui.sendGA(fragment.getTag());
        // Every fragment except the one tagged "scanner" resets the content background to the main
        // page colour.
        if (!"scanner".equals(fragment.getTag())) {

            Window window = getWindow();
            if (window != null) {

                ViewGroup contentView = (ViewGroup) window.findViewById(android.R.id.content);
                if (contentView != null) {

                    contentView.setBackgroundColor(UiUtils.resolveColor(this, R.color.mainpagebg));

                }
            }
        }
    }

    /**
     * From API 23 on, this asks only for permissions not yet granted; with no list given, the
     * helper's required set is used. The listener gets true at once when nothing is missing or
     * the API is older, and false when the request throws. Otherwise it is called later from
     * onRequestPermissionsResult with whether every requested permission was granted.
     */
    public void checkPermissions(ResultListener resultListener, String[] permissions) {

        boolean granted = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            String[] required = null;
            if (permissions != null && permissions.length > 0) {

                required = permissionHelper.filterMissing(permissions);

            } else {

                required = permissionHelper.getMissingRequiredPermissions();

            }
            // An empty result means nothing is missing, so the code falls through and the listener
            // gets true at once.
            if (required.length > 0) {

                permissionCallback = resultListener;
                try {

                    // Request code 100 is the one that onRequestPermissionsResult matches.
                    requestPermissions(required, 100);
                    return;

                } catch (Exception ex) {

                    CasaLog.error("checkPermissions " + ex, ex);
                    granted = false;

                }
            }
        }
        resultListener.onResult(granted);

    }

    public void setAttachment(Object obj) {

        attachment = obj;

    }

    /**
     * Any JSONException is logged. Keys written before the failure stay in obj.
     */
    public void buildDiagnostics(JSONObject obj) {

        try {

            obj.put("client", buildUserAgent());
            domain.buildDiagnostics(obj);
            if (bluetooth != null) bluetooth.writeDiagnostics(obj);
            if (hue.isDiscoveryEnabled()) hue.buildDiagnostics(obj);

            // The notificationsEnabled flag is derived from whether the domain has a device name.
            obj.put("notificationsEnabled", domain != null && domain.getDeviceName() != null);
            NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            obj.put("wifiReachability", networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected());
            obj.put("internetReachability", networkInfo != null && networkInfo.isConnected());

        } catch (JSONException ex) {

            CasaLog.error(this + " buildDiagnostics " + ex, ex);
        }
    }

    /**
     * Restores the domain, the Bluetooth devices and, when discovery is on, the Hue gateways from
     * the given JSON. It then calls ui.onStart so the pages reflect the restored data.
     */
    public void refreshDiagnostics(JSONObject json) {

        domain.restoreFromBackup(json);
        if (bluetooth != null) bluetooth.restoreDevices(json);
        if (hue.isDiscoveryEnabled()) hue.restoreGateways(json);
        ui.onStart();
    }


    @Override
    public AndroidInjector<Object> androidInjector() {

        return fragmentInjector;

    }


    // Creates the ViewModel through the injected factory.
    // @return the ViewModel object.

    @Override
    public CasaViewModel createViewModel() {

        return ViewModelProviders.of(this, viewModelFactory).get(CasaViewModel.class);

    }



    // Handles the result of an activity launched from this activity.
    // @param requestCode the request code of the launched activity
    // @param resultCode the result code of the launched activity
    // @param intent the returned intent object

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        CasaLog.info("onActivityResult request code = " + requestCode + ", intent = " + intent);
        // the first handler that accepts the result consumes it; otherwise it goes to super
        if (iap.handleActivityResult(requestCode, resultCode, intent)) {

            return;

        }
        if (bluetooth != null) {

            if (bluetooth.handleActivityResult(requestCode, resultCode)) {

                return;

            }
          }

        if (ui.handleActivityResult(requestCode, resultCode, intent)) {

            return;

        }
        super.onActivityResult(requestCode, resultCode, intent);

    }


    // Invoked when the current activity is attached to the window

    @Override
    public void onAttachedToWindow() {

        CasaLog.info("onAttachedToWindow");
        super.onAttachedToWindow();
        // The help view is added to the window's content view and is removed again in
        // onDetachedFromWindow.
        ui.addHelpView(ui.findContentView(android.R.id.content));

    }


    // Invoked when there are changes detected in the backstack

    @Override
    public void onBackStackChanged() {

        ui.hideControls();
        ui.refreshOnUiThread();
    }

    @Override

    // Invoked on when the application configuration changes.
    // @param newConfig new configuration object

    public void onConfigurationChanged(Configuration newConfig) {

        // The theme is applied again before super handles the new configuration.
        ui.applyTheme(domain.getVendorId(), false);
        super.onConfigurationChanged(newConfig);
        CasaLog.info("configuration changed " + newConfig);

    }


    // Initiates the activity with default values and injects the required data.
    // @param bundle saved instance state; only the previous network is read from it

    @Override
    public void onCreate(Bundle bundle) {

        UiUtils.logTiming("onCreate");
        // Injection must run first because the code below and super.onCreate use the injected
        // fields.
        AndroidInjection.inject(this);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            // Window features have to be requested before any content is set.
            getWindow().requestFeature(Window.FEATURE_PROGRESS);

        }

        if (isTablet()) {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        }
        if (bundle != null) {

            String prevNetwork = bundle.getString("previousNetwork");
            if (prevNetwork != null) {

                // The previous network is kept in a static on UI, which onSaveInstanceState writes
                // back into the bundle.
                UI.previousNetwork = prevNetwork;
            }
        }

        // The fragment factory must be set before super.onCreate so that every fragment is built
        // through it.
        super.getSupportFragmentManager().setFragmentFactory(pageListener);
        // Passing null instead of the bundle means no saved fragment state is restored. Only the
        // previous network name is carried over from the bundle.
        super.onCreate(null);
        CasaLog.info("onCreate " + bundle);
        UiUtils.init();
        // These statics outlive the activity, so they are reset for each new instance.
        ActionMenuFragment.isShowing = false;
        HelpFragment.showing = false;
        restarted = false;
        Scene2.clearIconCache();

        // The default stream has no URI. The streams map is then rebuilt from the current gateway
        // JSON.
        this.cloudStream = new CloudStream(getLifecycle(), domain, null);
        streams.clear();
        connectBridges();
        UiUtils.logTiming("onCreated");
        // Passing null checks the helper's required set. The pages are reset through startOver
        // only when everything is granted.
        checkPermissions((granted) -> {

                             if (granted) {

                                 startOver();

                             }

                         }, null);

    }

    @Override

    protected void onDestroy() {

        super.onDestroy();
        CasaLog.info("onDestroy");
        // The pages are reset after super.onDestroy has run.
        resetPages();
        UiUtils.logTiming("after onDestroy");
    }


    // Called when the current activity is detached from the window

    @Override
    public void onDetachedFromWindow() {

        ui.removeHelpViews();
        CasaLog.info("onDetachedFromWindow");
        super.onDetachedFromWindow();
        UiUtils.logTiming("after onDetachedFromWindow");

    }



    // Called when a key is pressed during the activity
    // @param keyCode code of the applied key
    // @param event key event object

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The UI gets the first chance to handle the key. super only runs when the UI does not
        // consume it.
        return ui.handleBackKey(keyCode) || super.onKeyDown(keyCode, event);

    }



    // Called when a new intent is delivered: handles deep links and NFC tags
    // @param intent the delivered intent

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        CasaLog.info(this + " onNewIntent: " + intent);
        // Any ACTION_VIEW intent stops here, so a tag is only read from other intents.
        if (handleDeepLink(intent)) return;
        // A tag that arrives while no NFC page is shown is dropped.
        Tag tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        DolphinNfcPage nfcPage = ui.getNfcPage();
        if (tag != null && nfcPage != null) {
            nfcPage.handleNfcTag(tag);
        }

    }


    // Called when the activity is paused

    @Override
    protected void onPause() {

        super.onPause();
        CasaLog.info("onPause");

    }


    // Called when permission request's result is available
    // @param requestCode request identifier code
    // @param permissionNames requested permission names
    // @param grantResults results of the requested permissions

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissionNames, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissionNames, grantResults);
        CasaLog.info("onRequestPermissions result " + requestCode);
        if (requestCode == 100) {

            ResultListener listener = permissionCallback;
            if (listener != null) {

                // An empty result array, as from a cancelled request, counts as not granted.
                // Otherwise every entry must be PERMISSION_GRANTED.
                boolean granted = grantResults.length > 0;
                for (int result : grantResults) {

                    granted &= result == PackageManager.PERMISSION_GRANTED;

                }
                try {

                    listener.onResult(granted);

                } catch (Exception ex) {

                    CasaLog.error("onRequestPermissionsResult: " + ex, ex);

                }

                // The listener is cleared even if it threw, so a later result cannot call it
                // twice.
                permissionCallback = null;

            }
        }
    }


    // Called when the activity is restarted after being stopped, but not on the very first start

    @Override
    protected void onRestart() {

        restarted = true;
        super.onRestart();
        CasaLog.info("onRestart");

    }


    // Restores the opened network and the previous network name.
    // @param bundle bundle containing the saved instance state

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {

        super.onRestoreInstanceState(bundle);
        CasaLog.info("onRestoreInstanceState " + bundle);
        // A missing key gives index 0, the same value onSaveInstanceState writes when no network
        // is selected.
        ui.selectNetwork(domain.findNetworkByIndex(bundle.getInt("openedNetwork")), false);
        ui.selectNetwork(null, true);

        String prevNetwork = bundle.getString("previousNetwork");
        if (prevNetwork != null) {

            UI.previousNetwork = prevNetwork;

        }
    }


    // Called when the activity is resumed.

    @Override
    protected void onResume() {

        super.onResume();
        CasaLog.info("onResume");
        restarted = false;

    }


    // Saves the opened network and the previous network name.
    // @param bundle bundle to store the instance state

    @Override
    protected void onSaveInstanceState(Bundle bundle) {

        try {

            // A failure in super is only logged, so the network index and previous network are
            // still saved.
            super.onSaveInstanceState(bundle);

        } catch (Throwable th) {

            CasaLog.error("Casa.onSaveInstanceState " + th, th);

        }
        Network2 network2 = domain.getSelectedNetwork();
        int placeIndex = network2 != null ? network2.getPlaceIndex() : 0;
        bundle.putInt("openedNetwork", placeIndex);
        bundle.putString("previousNetwork", UI.previousNetwork);
        CasaLog.info("onSaveInstanceState " + bundle);
        ui.resetNotifications();

    }


    // Called when the activity is started

    @Override
    protected void onStart() {

        CasaLog.info("onStart");
        // The receivers and crash handler are set up before super.onStart. On the first start the
        // launch intent then goes through onNewIntent, so a deep link or tag that started the
        // activity is handled like a later one; a restart does not handle it again.
        initListeners();
        super.onStart();
        // The restarted flag is only true after onRestart, which is why the launch intent is
        // handled on the first start alone.
        if (!restarted) onNewIntent(getIntent());
        UiUtils.logTiming("after onStart");

    }


    // Called when the activity is stopped; the receivers stay registered while this device is a gateway

    @Override
    protected void onStop() {

        super.onStop();
        restarted = false;
        // The flag is updated before the early return, so it matches the current gateway state
        // either way.
        updateGatewayFlag();
        if (hasActiveNetwork()) return;
        CasaLog.info("onStop: bluetooth " + bluetooth);
        unregisterReceivers();


        UiUtils.logTiming("after onStop");

    }

    public String getAppVersion() {

        String version;
        try {

            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

        } catch (PackageManager.NameNotFoundException ex) {

            CasaLog.error("appVersion " + ex, ex);
            // This is the same fallback that getDefaultVersion returns.
            version = "20190705";

        }
        return version;

    }


    public BluetoothConnector getBluetoothConnector() {

        return bluetooth;

    }

    public void clearCrashReport() {

        UiUtils.delete(new File(domain.getDataDirectory(), "crash"));

    }

    public CloudConnector getCloudConnector() {

        return cloud;

    }

    public ConnectivityManager getConnectivityManager() {

        return connectivity;

    }

    public byte[] readCrashReport() {

        File file = new File(domain.getDataDirectory(), "crash");
        // Returns null when no report has been saved.
        return file.exists() ? UiUtils.readBytes(file) : (byte[]) null;

    }


    // Name of this device: the Bluetooth adapter name while the connector reports a central state, otherwise the model.

    public String getDeviceName() {

        if (bluetooth != null && bluetooth.getCentralState() > 0) {

            return bluetoothAdapter != null ? bluetoothAdapter.getName() : Build.MODEL;

        }
        return Build.MODEL;

    }

    public Domain getDomain() {

        return domain;
    }

    public Object getAttachment() {

        return attachment;

    }


    // Checks if the activity is finishing or destroyed

    public boolean isDestroyedOrFinishing() {

        return isFinishing() || isDestroyed();

    }

}
