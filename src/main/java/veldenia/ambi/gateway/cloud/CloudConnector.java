/*
 * Wraps the app's cloud API calls. It picks a server base URL, builds endpoint paths and JSON or
 * binary bodies, and then either passes the call to runAction as a ConnectionAction or builds a
 * CloudRequest and sends it directly. runAction checks connectivity first. With no network it
 * either runs the action at once with false (when requestPending is set) or shows a retry/cancel
 * dialog. Requests in flight are tracked in pendingRequests through addRequest and removeRequest,
 * and ON_STOP cancels them in bulk on the domain's handler. The constructor registers the
 * connector with the Domain and as a lifecycle observer, and ON_CREATE computes the first base
 * URL.
 */
package veldenia.ambi.gateway.cloud;

import android.bluetooth.BluetoothAdapter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import veldenia.ambi.AppConfig;
import veldenia.ambi.connection.GatewayInfo;
import veldenia.ambi.gateway.bluetooth.BluetoothGatewayDevice;
import veldenia.ambi.model.AccessControl;
import veldenia.ambi.model.AccessRole;
import veldenia.ambi.model.ControlImage;
import veldenia.ambi.model.Domain;
import veldenia.ambi.model.Fixture;
import veldenia.ambi.model.FirmwareGrade;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Site;
import veldenia.ambi.model.UserAccount;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Observes the host lifecycle. Creating builds the base URL, starting runs InternetAccessLogger
 * through runAction, and stopping cancels the queued requests.
 */
public class CloudConnector implements LifecycleObserver {
    public static final boolean DEBUG = AppConfig.DEBUG;

    private final Casa activity;
    /**
     * May be null. Each use in this class falls back to a blank device name when there is no
     * adapter.
     */
    final BluetoothAdapter bluetoothAdapter;
    /**
     * Absolute API root that endpoint paths are resolved against. It is null until updateBaseUrl
     * first succeeds, and a later failed rebuild leaves it unchanged.
     */
    URL baseUrl;
    /**
     * Indexed by urlIndex. Slots 0 and 1 are the built-in servers, and slot 2 holds the custom
     * server that setServer writes and getCustomUrl reads.
     */
    private final String[] baseUrls = new String[]{"https://lighting.example", "http://dev.lighting.example", ""};
    private final ConnectivityManager connectivityManager;
    final Domain domain;
    /**
     * Set only through setFlushing and cleared at the end of flushRequests. In this class only
     * isFlushing reads it.
     */
    private boolean flushing;
    /**
     * Shared across threads, so every access here locks on the list itself. flushRequests copies
     * and clears it in one locked step.
     */
    private final ArrayList<CloudRequest> pendingRequests = new ArrayList();
    /**
     * When true, runAction with no network calls execute(false) instead of showing the no-network
     * dialog. The flag is cleared after each action runAction runs, so one setting covers a single
     * action.
     */
    boolean requestPending;
    /**
     * Passed with each sendRequest to declare the form the response body is expected in.
     * deleteNetwork and resetPasswordWithNetwork pass null instead.
     */
    enum ResponseType {
        ByteArray,
        JsonObject,
        JsonArray,
        String
    }
    /**
     * Selects the active entry of baseUrls, starting at 0. Only setServer changes it, and
     * onServerOption passes it only indices inside baseUrls.
     */
    private int urlIndex = 0;

    /**
     * Wires the connector both ways. The domain learns about it first, then lifecycle.addObserver
     * replays the states the lifecycle has already reached, so onCreate (and onStart, if already
     * started) can run inside this call.
     */
    public CloudConnector(Lifecycle lifecycle, Casa mainActivity, BluetoothAdapter bluetoothAdapter, ConnectivityManager connectivityManager, Domain domain) {
        this.activity = mainActivity;
        this.bluetoothAdapter = bluetoothAdapter;
        this.connectivityManager = connectivityManager;
        this.domain = domain;
        domain.setCloudConnector(this);
        lifecycle.addObserver(this);
    }

    public boolean isNetworkAvailable() {
        // A null active network counts as unavailable, as does one that exists but is not
        // connected.
        NetworkInfo activeNetwork = this.connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public boolean isWifiConnected() {
        // Type 1 is ConnectivityManager.TYPE_WIFI. This checks the Wi-Fi network specifically,
        // whether or not it is the active one.
        NetworkInfo network = this.connectivityManager.getNetworkInfo(1);
        return network != null && network.isConnected();
    }

    /**
     * Starts from network.toJson(false) and adds the app token and the Bluetooth device name. A
     * JSONException is only printed, so the body is returned with whatever fields were added.
     * createNetwork and syncNetwork both use it.
     */
    private JSONObject buildAuthBody(Network2 network) {
        JSONObject data = network.toJson(false);
        try {
            data.put("token", this.domain.getToken());
            data.put("deviceName", this.bluetoothAdapter != null ? this.bluetoothAdapter.getName() : "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Applies a login reply. A JSONObject updates the account and stores it as the domain user
     * even when callback is null, then reports ResultOk with the account. Any other response type
     * reports ResultFailed with no data.
     */
    void handleLoginResponse(Object response, UserAccount account, ResultCallback callback) {
        if (response instanceof JSONObject) {
            JSONObject json = (JSONObject) response;
            // optString with a null fallback returns null for missing keys, so an absent user or
            // session keeps the account's earlier value.
            String id = json.optString("user", null);
            String session = json.optString("session", null);
            if (id != null) {
                account.setUuid(id);
            }
            if (session != null) {
                account.setSession(session);
            }
            this.domain.setUser(account);
            if (callback != null) {
                callback.onResult(Result.ResultOk, account);
                return;
            }
            return;
        }
        Result result = Result.ResultFailed;
        if (callback != null) {
            callback.onResult(result, null);
        }
    }

    public void setFlushing(boolean flushing) {
        this.flushing = flushing;
    }

    public boolean isFlushing() {
        return this.flushing;
    }

    /**
     * Common path for simple calls. It bundles endpoint, auth session, the auth-header flag, HTTP
     * method, body, response type, log prefix and callback into a CloudRequest2 and runs it
     * through runAction, so each such call gets the connectivity check.
     */
    private void sendRequest(String endpoint, String logPrefix, String auth, boolean useAuthHeader, String method, JSONObject body, ResponseType responseType, ResultCallback callback) {
        CloudRequest2 request = new CloudRequest2(this, endpoint, auth, useAuthHeader, method, body, responseType, logPrefix, callback);
        runAction(request);
    }

    /**
     * Used by the String-typed key and signature requests, so their result passes through
     * StringResultCallback before reaching the caller.
     */
    private ResultCallback wrapCallback(ResultCallback callback) {
        return new StringResultCallback(this, callback);
    }

    /**
     * Only HTTP 204 No Content counts as success here. Any other code, 200 included, reports
     * ResultFailed, and neither case passes data.
     */
    void notifyResult(int statusCode, ResultCallback callback) {
        if (statusCode == 204) {
            if (callback != null) {
                callback.onResult(Result.ResultOk, null);
            }
        } else if (callback != null) {
            callback.onResult(Result.ResultFailed, null);
        }
    }

    /**
     * With requestPending set, the action runs at once with false and the flag is cleared, so the
     * action handles the missing network itself with no UI. Otherwise an alert offers retry
     * through NoNetworkRetryListener or cancel through ConfirmDialogListener, and both hold the
     * action.
     */
    private void showNoNetworkDialog(ConnectionAction action) {
        if (this.requestPending) {
            action.execute(false);
            this.requestPending = false;
            return;
        }
        UiUtils.showAlert(this.activity, "no_network", R.string.internet_notAvailableTitle, R.string.internet_notAvailableMessage, R.string.btn_retry, new NoNetworkRetryListener(this, action), R.string.btn_cancel, new ConfirmDialogListener(this, action));
    }

    /**
     * Status 0 gives ResultNoConnection, and 404 and 410 both give ResultNotFound. 401 and 403 get
     * their own results, and every other code, success codes included, falls to ResultFailed.
     */
    static Result statusToResult(int statusCode) {
        switch (statusCode) {
            case 0:
                return Result.ResultNoConnection;
            case 401:
                return Result.ResultUnauthorized;
            case 410:
                return Result.ResultNotFound;
            case 403:
                return Result.ResultForbidden;
            case 404:
                return Result.ResultNotFound;
            default:
                return Result.ResultFailed;
        }
    }

    // Built-in servers get an "api." host prefix, a custom server gets an "/api/" path.
    private String buildApiUrl() {
        String url = getBaseUrl();
        if (this.urlIndex < 2) {
            int i = url.indexOf("://");
            if (i != -1) {
                i += 3;
                return url.substring(0, i) + "api." + url.substring(i);
            }
        }
        // The trailing slash matters. new URL(baseUrl, path) replaces the last path segment, so
        // without it a path such as network would resolve beside api instead of under it.
        return url + "/api/";
    }

    private void showServerDialog() {
        // Reuses the scene-name dialog layout as a one-field text input, prefilled below with the
        // current custom server when one is set.
        View contentView = this.activity.getLayoutInflater().inflate(R.layout.dialog_scene_name, null);
        final EditText editText = (EditText) contentView.findViewById(R.id.scene_name);
        if (getCustomUrl() != null) {
            editText.setText(getCustomUrl());
        }
        UiUtils.showKeyboard(this.activity, editText);
        AlertDialog.Builder builder = UiUtils.createDialog(this.activity, -1, null, -1, "Enter server", R.string.btn_ok, (dialog, which) -> {
            // OK stores the typed text in slot 2, switches to that slot and resets the session,
            // then startOver restarts the activity flow with the new base URL.
            setServer(2, editText.getText().toString(), true);
            this.activity.startOver();
        }, R.string.btn_cancel, null);
        builder.setView(contentView);
        UiUtils.showDialog(this.activity, "sceneName", builder, true);
    }

    /**
     * Copies and clears the queue under the lock, then posts a CancelRequestsTask for the copy to
     * the domain's handler. Cancellation therefore never runs while the lock is held, and requests
     * added after the copy are left alone.
     */
    private void flushRequests() {
        ArrayList list;
        synchronized (this.pendingRequests) {
            list = new ArrayList(this.pendingRequests);
            this.pendingRequests.clear();
        }
        this.domain.getHandler().post(new CancelRequestsTask(this, list));
        // Cleared right after posting, before the cancel task has necessarily run on the handler.
        this.flushing = false;
    }

    public Domain getDomain() {
        return this.domain;
    }

    public void loadDiagnostic(int diagnosticId, ResultCallback callback) {
        // Suppresses the no-network dialog for this call. feedback/<id> is then read with the
        // admin session and no auth header.
        this.requestPending = true;
        String urlPath = "feedback/" + diagnosticId;
        sendRequest(urlPath, "loadDiagnostic " + urlPath + ": ", this.domain.getAdminSession(), false, "GET", null, ResponseType.JsonObject, callback);
    }

    /**
     * Rebuilds baseUrl from the active slot. A malformed URL is logged and leaves the previous
     * baseUrl in place, and that old value is what the info line then logs.
     */
    private void updateBaseUrl() {
        try {
            this.baseUrl = new URL(buildApiUrl());
        } catch (MalformedURLException e) {
            CasaLog.error("wrong url " + e, e);
        }
        CasaLog.info(this + "setBaseURL " + this.baseUrl);
    }

    /**
     * An index of -1 keeps the current slot, and a null url keeps the stored custom entry, so a
     * caller can change either one alone. baseUrl is always recomputed, and resetSession asks the
     * domain to drop its session, as onServerOption and the server dialog both do.
     */
    public void setServer(int index, String url, boolean resetSession) {
        if (index != -1) {
            this.urlIndex = index;
        }
        if (url != null) {
            this.baseUrls[2] = url;
        }
        updateBaseUrl();
        if (resetSession) {
            this.domain.resetSession();
        }
    }

    public void loadAddonFirmware(GatewayInfo gatewayInfo, ResultCallback callback) {
        Fixture fixture;
        if (gatewayInfo != null) {
            fixture = gatewayInfo.getScene();
        } else {
            fixture = null;
        }
        // A missing GatewayInfo or a GatewayInfo without a scene fixture ends here with
        // ResultFailed.
        if (fixture == null) {
            if (callback != null) {
                callback.onResult(Result.ResultFailed, null);
                return;
            }
            return;
        }
        // currentVersion carries getStatus, while cpu and grade carry enum ordinals, so reordering
        // those enum constants changes the numbers the server receives.
        String urlPath = "fixture/" + fixture.getId() + "/addon_firmware_image?currentVersion=" + gatewayInfo.getStatus() + "&cpu=" + gatewayInfo.getCpuType().ordinal() + "&grade=" + gatewayInfo.getCompatibility().ordinal() + "&address=" + gatewayInfo.getGatewayModel().toHex();
        sendRequest(urlPath, "loadAddonFirmware " + urlPath + ": ", null, false, "GET", null, ResponseType.ByteArray, callback);
    }

    public void retrieveUnpairKey(BluetoothGatewayDevice gateway, ResultCallback callback) {
        // The gateway must have a model, because its hex address goes into the query.
        if (gateway == null || gateway.getGatewayModel() == null) {
            if (callback != null) {
                callback.onResult(Result.ResultFailed, null);
            }
            return;
        }
        String versionSuffix;
        String keyHash = UiUtils.hash(gateway.getResponseData());
        // Extended-grade firmware uses the /v2 variant of the unpair path, and every other grade
        // uses the plain path.
        if (gateway.getCompatibility() == FirmwareGrade.FirmwareGradeExtended) {
            versionSuffix = "/v2";
        } else {
            versionSuffix = "";
        }
        Object[] objArr = new Object[5];
        objArr[0] = versionSuffix;
        objArr[1] = keyHash;
        objArr[2] = gateway.getGatewayModel().toHex();
        objArr[3] = Long.valueOf(gateway.getNetworkId());
        objArr[4] = Integer.valueOf(gateway.getUnitCount());
        // Locale.US keeps the digits ASCII whatever the device locale. Example: networkId 0xABC
        // and unitCount 3 format as network=000000000abc&id=3, since %012x zero-pads to 12
        // lower-case hex digits and %d stays decimal.
        String format = String.format(Locale.US, "fixture/unpair%s?hash=%s&address=%s&network=%012x&id=%d", objArr);
        // Sent with the admin session and the auth header, and the String reply goes through
        // wrapCallback.
        sendRequest(format, "retrieveUnpairKey " + format + ": ", this.domain.getAdminSession(), true, "GET", null, ResponseType.String, wrapCallback(callback));
    }

    /**
     * The cloud signs the device's response data for the network; the signature comes as hex.
     */
    public void requestSignature(Network2 network, byte[] data, ResultCallback callback) {
        // The raw bytes are hex-encoded into the query string. network must not be null, and its
        // session authorises the call.
        String urlPath = "network/" + network.getId() + "/sign?data=" + UiUtils.toHex(data);
        sendRequest(urlPath, "requestSignature " + urlPath + ": ", network.getSession(), true, "GET", null, ResponseType.String, wrapCallback(callback));
    }

    /**
     * Adds a request to the shared list under its lock. countPending and flushRequests read that
     * list, and removeRequest takes an entry back out.
     */
    public void addRequest(CloudRequest request) {
        synchronized (this.pendingRequests) {
            this.pendingRequests.add(request);
        }
    }

    public void runAction(ConnectionAction action) {
        // With a network the action runs with true and requestPending is cleared. Otherwise
        // showNoNetworkDialog chooses between a silent execute(false) and the dialog.
        if (isNetworkAvailable()) {
            action.execute(true);
            this.requestPending = false;
            return;
        }
        showNoNetworkDialog(action);
    }

    public void checkAppVersion(ResultCallback callback) {
        // Suppresses the dialog for this check. version/android is fetched without a session, and
        // the reply is read as a String.
        this.requestPending = true;
        sendRequest("version/android", "checkAppVersion version/android: ", null, false, "GET", null, ResponseType.String, callback);
    }

    /**
     * Posts the device language, the sync manager's pending devices and, if given, the crash log
     * decoded as UTF-8. The reply goes through OnlineStateCallback.
     */
    public void loadInit(ResultCallback callback, byte[] logFile) {
        JSONObject body = new JSONObject();
        try {
            body.put("locale", Locale.getDefault().getLanguage());
            body.put("devices", this.domain.getSyncManager().collectPending());
            if (logFile != null) {
                body.put("crash", new String(logFile, "UTF-8"));
            }
        } catch (Exception e) {
            CasaLog.error("loadInit " + e, e);
            this.domain.getSyncManager().resetSent();
            if (callback != null) {
                callback.onResult(Result.ResultFailed, null);
            }
            return;
        }
        // Set only once the body is built, so the early failure path leaves requestPending as it
        // was.
        this.requestPending = true;
        sendRequest("init", "loadInit init: ", null, false, "POST", body, ResponseType.JsonObject, new OnlineStateCallback(this, callback));
    }

    /**
     * fixture must not be null, and SiteUpdateCallback receives it together with the reply.
     */
    public void loadFixture(Fixture fixture, ResultCallback callback) {
        this.requestPending = true;
        String urlPath = "fixture/" + fixture.getId();
        ResultCallback siteCallback = new SiteUpdateCallback(this, fixture, callback);
        // Stamped before the request is queued, so the load time marks the attempt, not a
        // completed load.
        fixture.setLoadTime(System.currentTimeMillis());
        sendRequest(urlPath, "loadFixture " + urlPath + ": ", null, false, "GET", null, ResponseType.JsonObject, siteCallback);
    }

    public void loadProfile(Fixture scene, Fixture profile, String target, int fixtureVersion, int source, int destination, ResultCallback callback) {
        // source is sent as grade, destination as cpu and target as address. The reply is read as
        // raw bytes.
        String urlPath = "fixture/" + scene.getId() + "/changeconfig/" + profile.getId() + "/" + fixtureVersion + "?address=" + target + "&grade=" + source + "&cpu=" + destination;
        sendRequest(urlPath, "loadProfile " + urlPath + ": ", null, false, "GET", null, ResponseType.ByteArray, callback);
    }

    public void loadFirmware(Fixture fixture, String target, int compatibility, int grade, int grade2, int cpu, ResultCallback callback) {
        // The path carries compatibility, and the query carries cpu, grade as currentGrade, grade2
        // as grade, and the target address.
        String urlPath = "fixture/" + fixture.getId() + "/firmware/" + compatibility + "?cpu=" + cpu + "&currentGrade=" + grade + "&grade=" + grade2 + "&address=" + target;
        sendRequest(urlPath, "loadFirmware " + urlPath + ": ", null, false, "GET", null, ResponseType.ByteArray, callback);
    }

    public void createSite(Site site, ResultCallback callback) {
        // A null site fails at once. Otherwise CreateSiteTask runs through runAction and so gets
        // the connectivity check.
        if (site == null) {
            if (callback != null) {
                callback.onResult(Result.ResultFailed, null);
                return;
            }
            return;
        }
        runAction(new CreateSiteTask(this, callback, site));
    }

    public void getSiteAcl(Site site, Network2 network, ResultCallback callback) {
        // There are two modes. With a site, a logged-in domain user is required. Without one, the
        // network and its id are required instead.
        if ((site != null && this.domain.getUser() == null) || (site == null && (network == null || network.getId() == null))) {
            if (callback != null) {
                callback.onResult(Result.ResultFailed, null);
                return;
            }
            return;
        }
        String urlPath;
        if (site != null) {
            urlPath = "site/" + site.getSiteId() + "/acl";
        } else {
            urlPath = "network/" + network.getId() + "/acl";
        }
        // Only the network mode passes an explicit session, the network's own. The site mode sends
        // the auth header with a null session. The JSON array reply goes through UserListCallback.
        String auth = site == null ? network.getSession() : null;
        sendRequest(urlPath, "getSiteAcl " + urlPath + ": ", auth, true, "GET", null, ResponseType.JsonArray, new UserListCallback(this, callback));
    }

    public void setSiteRole(Site site, Network2 network, String userId, ResultCallback callback) {
        // Same preconditions as getSiteAcl, plus a non-null userId.
        if ((site != null && this.domain.getUser() == null) || ((site == null && (network == null || network.getId() == null)) || userId == null)) {
            if (callback != null) {
                callback.onResult(Result.ResultFailed, null);
                return;
            }
            return;
        }
        runAction(new SetSiteRole(this, site, network, userId, callback));
    }

    public void removeSite(Site site, String currentPassword, ResultCallback callback) {
        // Needs a site, a logged-in user and the current password before RemoveSite runs.
        if (site == null || this.domain.getUser() == null || currentPassword == null) {
            if (callback != null) {
                callback.onResult(Result.ResultFailed, null);
                return;
            }
            return;
        }
        runAction(new RemoveSite(this, site, currentPassword, callback));
    }

    /**
     * Posts a new network directly with a CloudRequest rather than through runAction, so there is
     * no connectivity check or dialog. Any exception while building or sending is logged and
     * reported as ResultFailed.
     */
    public void createNetwork(Network2 network, ResultCallback callback) {
        try {
            URL url = new URL(this.baseUrl, "network");
            CloudRequest request = new CloudRequest(url, this);
            request.setMethod("POST");
            JSONObject json = buildAuthBody(network);
            // The photos field is dropped from the create body. syncNetwork sends the full body,
            // photos included.
            json.remove("photos");
            request.setJsonBody(json);
            request.setResponseListener(new CreateNetworkSuccess(this, network, callback));
            request.setErrorListener(new CreateNetworkFailure(this, network, callback));
            request.send();
        } catch (Exception e) {
            CasaLog.error("createNetwork failed, network=" + network + " got: " + e, e);
            if (callback != null) {
                callback.onResult(Result.ResultFailed, null);
            }
        }
    }

    public void attachNetwork(Network2 network, Site site, ResultCallback callback) {
        // Needs a network with an id, a site and a logged-in user before AttachNetworkTask runs.
        if (network == null || network.getId() == null || this.domain.getUser() == null || site == null) {
            if (callback != null) {
                callback.onResult(Result.ResultFailed, null);
                return;
            }
            return;
        }
        runAction(new AttachNetworkTask(this, network, site, callback));
    }

    public void retrieveRestoreKey(Network2 network, byte[] image, ResultCallback callback) {
        // Only restorable networks qualify. The image is hashed into the query, and the network
        // session authorises the call.
        if (network == null || !network.isRestorable() || image == null) {
            if (callback != null) {
                callback.onResult(Result.ResultFailed, null);
                return;
            }
            return;
        }
        String urlPath = "network/" + network.getId() + "/restore?hash=" + UiUtils.hash(image);
        sendRequest(urlPath, "retrieveRestoreKey " + urlPath + ": ", network.getSession(), true, "GET", null, ResponseType.String, wrapCallback(callback));
    }

    public void downloadImage(ControlImage image, ResultCallback callback) {
        // Requires the image key, its network and that network's encryption key, even though this
        // request itself sends only the key.
        if (image == null || image.getKey() == null || image.getNetwork() == null || image.getNetwork().getEncryptionKey() == null) {
            CasaLog.info("downloadImage with unproper image " + image);
            if (callback != null) {
                callback.onResult(Result.ResultFailed, null);
            }
            return;
        }
        this.requestPending = true;
        // Downloads image/<key> as bytes with the network session. ImageDownloadResult receives
        // the image with the reply.
        sendRequest("image/" + image.getKey(), "downloadImage " + image + ": ", image.getNetwork().getSession(), true, "GET", null, ResponseType.ByteArray, new ImageDownloadResult(this, image, callback));
    }

    public void createUser(UserAccount account, ResultCallback callback) {
        // Only a null account fails up front. Everything else is passed to CreateUserAction
        // unchecked.
        if (account == null) {
            if (callback != null) {
                callback.onResult(Result.ResultFailed, null);
                return;
            }
            return;
        }
        runAction(new CreateUserAction(this, account, callback));
    }

    public void removeUser(UserAccount account, String currentPassword, ResultCallback callback) {
        // Both the account and the current password are required.
        if (account == null || currentPassword == null) {
            if (callback != null) {
                callback.onResult(Result.ResultFailed, null);
                return;
            }
            return;
        }
        runAction(new RemoveUserAction(this, account, currentPassword, callback));
    }

    public void deleteNetworkRole(AccessControl networkRole, ResultCallback callback) {
        // Requires a role entry and a logged-in user.
        if (networkRole == null || this.domain.getUser() == null) {
            if (callback != null) {
                callback.onResult(Result.ResultFailed, null);
                return;
            }
            return;
        }
        runAction(new DeleteNetworkRoleTask(this, networkRole, callback));
    }

    public void modifySiteRole(AccessControl siteRole, Network2 network, String session, AccessRole role, ResultCallback callback) {
        // The session is required and passed to SiteRoleModifier with the new role. network is
        // passed along without a check.
        if (siteRole == null || this.domain.getUser() == null || session == null) {
            if (callback != null) {
                callback.onResult(Result.ResultFailed, null);
                return;
            }
            return;
        }
        runAction(new SiteRoleModifier(this, network, siteRole, role, session, callback));
    }

    public void deleteSiteRole(AccessControl siteRole, String networkId, Network2 network, ResultCallback callback) {
        // The network id string is required on its own, while network itself is passed along
        // without a check.
        if (siteRole == null || this.domain.getUser() == null || networkId == null) {
            if (callback != null) {
                callback.onResult(Result.ResultFailed, null);
                return;
            }
            return;
        }
        runAction(new DeleteSiteRoleTask(this, network, siteRole, networkId, callback));
    }

    public void loadFirmwareWithGrade(FirmwareGrade grade, ResultCallback callback) {
        String urlPath;
        // Any grade other than the two extended ones gets fixture/firmware. A null grade throws
        // NullPointerException from the switch.
        switch (grade) {
            case FirmwareGradeExtended:
                urlPath = "fixture/extendedFirmware";
                break;
            case FirmwareGradeExtendedUpgrade:
                urlPath = "fixture/extendedFirmwareUpgrade";
                break;
            default:
                urlPath = "fixture/firmware";
                break;
        }
        sendRequest(urlPath, "loadFirmwareWithGrade " + urlPath + ": ", null, false, "GET", null, ResponseType.ByteArray, callback);
    }

    public void getSite(String siteId, ResultCallback callback) {
        // Requires a logged-in user. The call uses the auth header with no explicit session.
        if (siteId == null || this.domain.getUser() == null) {
            if (callback != null) {
                callback.onResult(Result.ResultFailed, null);
                return;
            }
            return;
        }
        String urlPath = "site/" + siteId;
        sendRequest(urlPath, "getSite " + urlPath + ": ", null, true, "GET", null, ResponseType.JsonObject, callback);
    }

    public void login(String username, String currentPassword, ResultCallback callback) {
        // A JSONException while building the body is only logged. The reply goes through
        // SessionCallback.
        JSONObject json = new JSONObject();
        try {
            json.put("email", username);
            json.put("password", currentPassword);
        } catch (JSONException e) {
            CasaLog.error("login " + e, e);
        }
        sendRequest("account", "login account: ", null, false, "POST", json, ResponseType.JsonObject, new SessionCallback(this, callback));
    }

    public void sendFeedback(JSONObject json, ResultCallback callback) {
        // The JSON passes to SendFeedback unchanged, and runAction supplies the connectivity
        // check.
        runAction(new SendFeedback(this, json, callback));
    }

    public void sendCrashReport(byte[] logFile, ResultCallback callback) {
        // Checks the network here instead of using runAction, so with no connection it reports
        // ResultNoConnection without any dialog.
        if (isNetworkAvailable()) {
            try {
                URL url = new URL(this.baseUrl, "crash");
                CloudRequest request = new CloudRequest(url, this);
                request.setMethod("POST");
                // The log bytes are posted raw as application/octet-stream, and NoContentCallback
                // handles the reply.
                request.setBody(logFile, "application/octet-stream");
                request.setResponseListener(new NoContentCallback(this, callback));
                request.setErrorListener(new FailureCallback(this, callback));
                request.send();
                return;
            } catch (Exception e) {
                CasaLog.error("sendFeedback failed " + e, e);
                if (callback != null) {
                    callback.onResult(Result.ResultFailed, null);
                    return;
                }
                return;
            }
        }
        CasaLog.info("sendCrashReport, no internet");
        if (callback != null) {
            callback.onResult(Result.ResultNoConnection, null);
        }
    }

    public void onServerOption(int option) {
        // Options outside baseUrls are ignored. Option 2 asks for a custom server first, and the
        // others switch at once, reset the session and restart through startOver.
        if (option >= 0 && option < this.baseUrls.length) {
            if (option == 2) {
                showServerDialog();
                return;
            } else {
                setServer(option, null, true);
                this.activity.startOver();
            }
        }
    }

    public void removeRequest(CloudRequest request) {
        // Removes an entry matched by equals, under the lock. A request not in the list leaves it
        // unchanged.
        synchronized (this.pendingRequests) {
            this.pendingRequests.remove(request);
        }
    }

    public void loadFixtureIcon(Fixture fixture, ResultCallback callback) {
        // Suppresses the dialog for this call. fixture/<id>/icon is fetched as bytes, and
        // SiteDataCallback receives the fixture with the reply.
        this.requestPending = true;
        String urlPath = "fixture/" + fixture.getId() + "/icon";
        sendRequest(urlPath, "loadFixtureIcon " + urlPath + ": ", null, false, "GET", null, ResponseType.ByteArray, new SiteDataCallback(this, fixture, callback));
    }

    public void modifySite(Site site, ResultCallback callback) {
        // Needs a site and a logged-in user before ModifySite runs.
        if (site == null || this.domain.getUser() == null) {
            if (callback != null) {
                callback.onResult(Result.ResultFailed, null);
                return;
            }
            return;
        }
        runAction(new ModifySite(this, site, callback));
    }

    public void detachNetwork(Network2 network, ResultCallback callback) {
        // Needs a network with an id and a logged-in user before DetachNetworkTask runs.
        if (network == null || network.getId() == null || this.domain.getUser() == null) {
            if (callback != null) {
                callback.onResult(Result.ResultFailed, null);
                return;
            }
            return;
        }
        runAction(new DetachNetworkTask(this, network, callback));
    }

    public void uploadImage(ControlImage image, ResultCallback callback) {
        // Three gates each report ResultFailed: a missing network or encryption key, no image
        // bytes, and encryption returning null.
        if (image == null || image.getNetwork() == null || image.getNetwork().getEncryptionKey() == null) {
            CasaLog.info("uploadImage with improper image " + image);
            if (callback != null) {
                callback.onResult(Result.ResultFailed, null);
                return;
            }
            return;
        } else if (image.loadBytes() == null) {
            CasaLog.info("uploadImage: no data in image " + image);
            if (callback != null) {
                callback.onResult(Result.ResultFailed, null);
                return;
            }
            return;
        } else {
            // The bytes are encrypted with the network key, then posted directly to
            // network/<id>/image with the network session, bypassing runAction.
            byte[] body = UiUtils.encrypt(image.loadBytes(), image.getNetwork().getEncryptionKey());
            if (body == null) {
                CasaLog.info("uploadImage: encrypting failed");
                if (callback != null) {
                    callback.onResult(Result.ResultFailed, null);
                }
            } else {
                try {
                    URL url = new URL(this.baseUrl, "network/" + image.getNetwork().getId() + "/image");
                    CloudRequest request = new CloudRequest(url, this);
                    request.setSession(image.getNetwork().getSession());
                    request.setMethod("POST");
                    request.setBody(body, "image/png");
                    request.setResponseListener(new UploadImageSuccess(this, image, callback));
                    request.setErrorListener(new ImageUploadError(this, image, callback));
                    request.send();
                } catch (Exception e) {
                    CasaLog.error("failed upload image " + image + " got: " + e, e);
                    if (callback != null) {
                        callback.onResult(Result.ResultFailed, null);
                    }
                }
            }
        }
    }

    public void getUser(UserAccount account, ResultCallback callback) {
        if (account == null) {
            if (callback != null) {
                callback.onResult(Result.ResultFailed, null);
                return;
            }
            return;
        }
        // Reads user/<uuid> with the auth header. GetUserResult receives the account with the
        // reply.
        String urlPath = "user/" + account.getUuid();
        sendRequest(urlPath, "getUser " + urlPath + ": ", null, true, "GET", null, ResponseType.JsonObject, new GetUserResult(this, account, callback));
    }

    public void resetPasswordWithEmail(String email, ResultCallback callback) {
        // Posts the email to network/password directly, without the runAction check. Success and
        // error go to separate handlers.
        try {
            URL url = new URL(this.baseUrl, "network/password");
            CloudRequest request = new CloudRequest(url, this);
            request.setMethod("POST");
            JSONObject json = new JSONObject();
            json.put("email", email);
            request.setJsonBody(json);
            request.setResponseListener(new ResetPasswordSuccessHandler(this, callback));
            request.setErrorListener(new ResetPasswordErrorHandler(this, callback));
            request.send();
        } catch (Exception e) {
            CasaLog.error("resetPasswordWithEmail failed " + e, e);
            if (callback != null) {
                callback.onResult(Result.ResultFailed, null);
            }
        }
    }

    public void loginUser(String username, String currentPassword, ResultCallback callback) {
        // Both credentials are required. LoginUserAction takes the password before the username.
        if (username == null || currentPassword == null) {
            if (callback != null) {
                callback.onResult(Result.ResultFailed, null);
                return;
            }
            return;
        }
        runAction(new LoginUserAction(this, currentPassword, username, callback));
    }

    public void loadVendorFirmware(Fixture fixture, ResultCallback callback) {
        // A null fixture fails at once. Otherwise the vendor image is fetched as raw bytes without
        // a session.
        if (fixture == null) {
            if (callback != null) {
                callback.onResult(Result.ResultFailed, null);
                return;
            }
            return;
        }
        String urlPath = "fixture/" + fixture.getId() + "/vendor_firmware_image";
        sendRequest(urlPath, "loadVendorFirmware " + urlPath + ": ", null, false, "GET", null, ResponseType.ByteArray, callback);
    }

    /**
     * Opens a network session by posting the token, the network password and the device name to
     * network/<id>/session directly. The body is built by hand rather than through buildAuthBody,
     * so only these three fields are sent.
     */
    public void loginToNetwork(Network2 network, ResultCallback callback) {
        try {
            JSONObject requestData = new JSONObject();
            requestData.put("token", this.domain.getToken());
            requestData.put("password", network.getPassword());
            requestData.put("deviceName", this.bluetoothAdapter != null ? this.bluetoothAdapter.getName() : "");
            URL url = new URL(this.baseUrl, "network/" + network.getId() + "/session");
            CloudRequest request = new CloudRequest(url, this);
            request.setMethod("POST");
            request.setJsonBody(requestData);
            request.setResponseListener(new LoginSuccessCallback(this, network, callback));
            request.setErrorListener(new LoginFailureCallback(this, network, callback));
            request.send();
        } catch (Exception e) {
            CasaLog.error("login failed to network " + network.getId(), e);
            if (callback != null) {
                callback.onResult(Result.ResultFailed, null);
            }
        }
    }

    public void modifyUser(UserAccount account, ResultCallback callback) {
        // Only a null account fails up front before ModifyUserAction runs.
        if (account == null) {
            if (callback != null) {
                callback.onResult(Result.ResultFailed, null);
                return;
            }
            return;
        }
        runAction(new ModifyUserAction(this, account, callback));
    }

    public void resetPassword(String email, ResultCallback callback) {
        // A null email fails at once, and any other value is passed to ResetPasswordAction.
        if (email == null) {
            if (callback != null) {
                callback.onResult(Result.ResultFailed, null);
                return;
            }
            return;
        }
        runAction(new ResetPasswordAction(this, email, callback));
    }

    public void emailLogin(String email, String currentPassword, ResultCallback callback) {
        // No argument checks here. EmailLoginTask gets the values as given, through runAction.
        runAction(new EmailLoginTask(this, email, currentPassword, callback));
    }

    public String getCustomUrl() {
        // A null or zero-length custom entry is reported as null, meaning no custom server.
        String url = this.baseUrls[2];
        return (url == null || url.length() <= 0) ? null : url;
    }

    public void resetPasswordWithNetwork(Network2 network, ResultCallback callback) {
        // Suppresses the dialog. The GET goes out with no response type, no session and no auth
        // header.
        this.requestPending = true;
        String urlPath = "network/password/" + network.getId();
        sendRequest(urlPath, "resetPasswordWithNetwork " + urlPath + ": ", null, false, "GET", null, null, callback);
    }

    /**
     * Counts the entries not marked cancelled, under the lock. Entries cancelled but not yet
     * removed are skipped.
     */
    public int countPending() {
        int count = 0;
        synchronized (this.pendingRequests) {
            Iterator it = this.pendingRequests.iterator();
            while (it.hasNext()) {
                if (!((CloudRequest) it.next()).isCancelled()) {
                    count++;
                }
            }
        }
        return count;
    }

    public void resolveNetworkByUUID(Network2 network, ResultCallback callback) {
        // Suppresses the dialog. NetworkUpdateResult receives the network along with the JSON
        // object reply.
        this.requestPending = true;
        String urlPath = "network/uuid/" + network.getUuidValue();
        sendRequest(urlPath, "resolveNetworkByUUID " + urlPath + ": ", null, false, "GET", null, ResponseType.JsonObject, new NetworkUpdateResult(this, network, callback));
    }

    public void resolveNetworkByMAC(String address, ResultCallback callback) {
        // The address is placed in the path as given, and the JSON array reply goes through
        // NetworkListResult.
        this.requestPending = true;
        String urlPath = "network/macs/" + address;
        sendRequest(urlPath, "resolveNetworkByMAC " + urlPath + ": ", null, false, "GET", null, ResponseType.JsonArray, new NetworkListResult(this, callback));
    }

    public void logoutNetwork(Network2 network, ResultCallback callback) {
        // A network without an id needs no logout, so the callback gets ResultOk without any
        // request.
        if (network != null && network.getId() != null) {
            runAction(new LogoutNetworkTask(this, network, callback));
            return;
        }
        if (callback != null) {
            callback.onResult(Result.ResultOk, null);
        }
    }

    public void deleteNetwork(Network2 network, ResultCallback callback) {
        // DELETE with the network session and no response type. network must not be null.
        String urlPath = "network/" + network.getId();
        sendRequest(urlPath, "deleteNetwork " + urlPath + ": ", network.getSession(), true, "DELETE", null, null, callback);
    }

    public int getUrlIndex() {
        return this.urlIndex;
    }

    /**
     * PUTs the full auth body to network/<id> directly with the network session. Errors go to
     * SyncNetworkErrorHandler together with the network.
     */
    public void syncNetwork(Network2 network, ResultCallback callback) {
        try {
            URL url = new URL(this.baseUrl, "network/" + network.getId());
            CloudRequest request = new CloudRequest(url, this);
            request.setSession(network.getSession());
            request.setMethod("PUT");
            request.setJsonBody(buildAuthBody(network));
            request.setResponseListener(new SyncNetworkSuccess(this, callback));
            request.setErrorListener(new SyncNetworkErrorHandler(this, network, callback));
            request.send();
        } catch (Exception e) {
            CasaLog.error("syncNetwork failed, network=" + network + " got: " + e, e);
            if (callback != null) {
                callback.onResult(Result.ResultFailed, null);
            }
        }
    }

    public String getBaseUrl() {
        // Returns the raw server entry, before buildApiUrl adds the api host prefix or path.
        return this.baseUrls[this.urlIndex];
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        // baseUrl is first built here, so any code that reads it must run after ON_CREATE.
        updateBaseUrl();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // Setting requestPending first means an offline start runs InternetAccessLogger with false
        // instead of showing the dialog.
        this.requestPending = true;
        runAction(new InternetAccessLogger(this));
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        // Clears requestPending and cancels queued requests. Any Throwable is logged so that a
        // failure here does not escape the lifecycle callback.
        this.requestPending = false;
        try {
            flushRequests();
        } catch (Throwable e) {
            CasaLog.error(this + "cleanRequests " + e, e);
        }
    }
}
