package veldenia.ambi.model;

import android.annotation.SuppressLint;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import veldenia.ambi.connection.GatewayInfo;
import veldenia.ambi.connection.demo.DemoGateway;
import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.gcm.GcmListenerService;
import veldenia.ambi.pages.ConflictChecker;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.DocumentFolder;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the app-wide model: networks, fixtures, public keys, ignored units, the palette, intervals
 * and persisted settings. Each setter that changes a persisted value calls fire(), which writes
 * the whole settings object to config.plist unless offline. The lists are guarded by synchronizing
 * on the list itself, and readers iterate over snapshot copies.
 */
public class Domain extends DelayedDispatcher implements LifecycleObserver {
  private CloudConnector cloudConnector;
  private String ownerId;
  final Casa casa;
  private final List<DeviceKey> publicKeys;
  private final List<Network2> networks;
  private final List<Fixture> fixtures;
  private final List<String> ignoredUnits;
  private final List<ColorPaint> palette;
  private final List<Integer> intervals;
  private final DeviceTracker syncManager;
  private final DocumentFolder fileProvider;
  private final HashMap<String, Fixture> localFixtures;
  private JSONObject foreignGateway;
  private Network2 defaultNetwork;
  private UserAccount user;
  private Network2 selectedNetwork;
  private Timer refreshTimer;
  private Site selectedProfile;
  private ConflictChecker pageHandler;
  private boolean deviceNotificationDisabled;
  private boolean bluetoothDisabled;
  private boolean hueDisabled;
  private boolean helpDisabled;
  private boolean offline;
  private boolean[] enabledVendors;
  private boolean beaconEnabled;
  private boolean siteEnabled;
  private boolean helpLinkEnabled;
  private String preferredUiLanguage;
  private boolean loading;
  private boolean utilityEnabled;
  private boolean extGatewayEnabled;
  private String adminSession;
  private String adminUsername;
  private int vendorId;
  private int nextPlaceId;
  private String shownUpgrade;
  private long shownMotd;
  private JSONObject initData;
  private long initCalled;
  int firmware;
  int extendedFirmware;
  private String deviceName;
  private boolean unitGridHintShown;
  private boolean photoViewAddHintShown;
  private boolean unlimitedAccess;
  private boolean resumeAutomationHintShown;
  private boolean multi;
  private boolean preferPreviousNetwork;
  TimerTask refreshTask;

    /**
     * The collections and casa must be assigned before reset2(), because reset2() clears the lists
     * and reads the branding from casa.
     */
    public Domain(Lifecycle lifecycle, Casa casa, DocumentFolder fileProvider, EventDispatcher eventDispatcher) {
        super(eventDispatcher);
      this.unlimitedAccess = true;
      this.multi = true;
      this.publicKeys = new ArrayList();
      this.networks = new ArrayList();
      this.fixtures = new ArrayList();
      this.ignoredUnits = new ArrayList();
      this.palette = new ArrayList();
      this.intervals = new ArrayList();
      this.localFixtures = new HashMap();
      this.casa = casa;
      this.fileProvider = fileProvider;
      this.syncManager = new DeviceTracker(this);
      this.loading = false;
      lifecycle.addObserver(this);
      this.reset2();
    }

  private void reset2() {
    synchronized(this.ignoredUnits) {
      this.ignoredUnits.clear();
    }

    synchronized(this.networks) {
      this.networks.clear();
    }

    synchronized(this.publicKeys) {
      this.publicKeys.clear();
    }

    synchronized(this.fixtures) {
      this.fixtures.clear();
    }

    // enabledVendors is indexed by variant.getCode(), so every variant id must lie in 0 to size-1,
    // or the assignment below throws.
    this.enabledVendors = new boolean[this.casa.getAppInfo().getVariants().size()];
    Iterator entries = this.casa.getAppInfo().getVariants().entrySet().iterator();

    while(entries.hasNext()) {
      Map.Entry entry = (Map.Entry)entries.next();
      DeviceVariants.Variant variant = (DeviceVariants.Variant)entry.getKey();
      DeviceVariants.VariantConfig config = (DeviceVariants.VariantConfig)entry.getValue();
      this.enabledVendors[variant.getCode()] = config.isEnabledByDefault();
    }

    // The variant checked here maps to vendor id -1. Every other variant uses its own id.
    this.vendorId = this.casa.getPlatform() == DeviceVariants.Variant.Veldenia ? -1 : this.casa.getPlatform().getCode();
    this.nextPlaceId = 1;
    // The default network has place index 0, so it is not given a place id of its own.
    this.defaultNetwork = this.createNetwork();
    this.preferPreviousNetwork = true;
  }

  private long getInitCalled() {
    return this.initCalled;
  }

  final void pollNetworks() {
    if (!this.offline) {
      Iterator it = this.getNetworksSnapshot().iterator();

      while(it.hasNext()) {
        Network2 network = (Network2)it.next();
        network.periodicTick();
      }
    }

  }

  /**
   * Does nothing when offline, so a restored backup is not torn down here. Unknown-type networks
   * also get removeNetwork(), and all fixtures are reset before both maps are emptied.
   */
  private void shutdown() {
    if (!this.offline) {
      Iterator it = this.getNetworksSnapshot().iterator();

      while(it.hasNext()) {
        Network2 network = (Network2)it.next();
        network.resetState();
        if (network.getType() == NetworkType.NetworkTypeUnknown) {
          network.removeNetwork();
        }
      }

      synchronized(this.networks) {
        this.networks.clear();
      }

      if (this.pageHandler != null) {
        this.pageHandler.cancel();
        this.pageHandler = null;
      }

      it = this.localFixtures.values().iterator();

      while(it.hasNext()) {
        Fixture fixture = (Fixture)it.next();
        fixture.reset();
      }

      this.localFixtures.clear();
      it = this.fixtures.iterator();

      while(it.hasNext()) {
        Fixture fixture = (Fixture)it.next();
        fixture.reset();
      }

      this.fixtures.clear();
    }

  }

  private void startTimer() {
    // Only one timer runs at a time. The task starts at once and repeats every 500 ms.
    if (this.refreshTimer == null) {
      this.refreshTimer = new Timer();
      this.refreshTask = new DomainTimerTask(this);
      this.refreshTimer.schedule(this.refreshTask, 0L, 500L);
    }

  }

  private void stopTimer() {
    // Both fields are nulled so that startTimer() can create a new timer later. A cancelled Timer
    // cannot be scheduled again.
    if (this.refreshTask != null) {
      this.refreshTask.cancel();
      this.refreshTask = null;
    }

    if (this.refreshTimer != null) {
      this.refreshTimer.purge();
      this.refreshTimer.cancel();
      this.refreshTimer = null;
    }

  }

  private void refreshSiteUser() {
    if (this.siteEnabled && this.user != null) {
      // cloudConnector must be set before this runs, and it runs only with sites enabled and a
      // user present.
      this.cloudConnector.getUser(this.user, new DomainRefreshCallback(this));
    }

  }

  /**
   * Looks in the bundled catalog first, by the decimal id string, then in the loaded fixtures, and
   * creates a new fixture last. Catalog fixtures are returned without the age check.
   */
  public Fixture getOrLoadFixture(int id) {
    Fixture fixture = this.getFixtureByKey(Integer.toString(id));
    if (fixture != null) {
      return fixture;
    } else {
      Iterator it = this.getFixturesSnapshot().iterator();

      do {
        if (!it.hasNext()) {
          fixture = this.createFixture(id);
          return this.refreshFixtureIfStale(fixture);
        }

        fixture = (Fixture)it.next();
      } while(fixture.getId() != id);

      return this.refreshFixtureIfStale(fixture);
    }
  }

  // Reloads the fixture from the server when it is older than a week.
  private Fixture refreshFixtureIfStale(Fixture fixture) {
    long now = System.currentTimeMillis();
    // 604800000 ms is 7 × 86400000 ms.
    if (now - fixture.getLoadTime() > 604800000L) {
      this.loadFixtureFromServer(fixture, (ResultListener)null);
    }

    return fixture;
  }

  private void initNetwork(JSONObject json, Network2 network) {
    if (json != null) {
      network.loadDemoJson(json);
      network.setRole(AccessRole.RoleAdmin);
      int next;

      for(int count = network.copyUnits().size(); count < 0; count = next) {
        Unit unit = new Unit(network);
        next = count + 1;
        unit.setDeviceId(next);
        unit.setName("Lamp " + next);
        unit.setAddress(MacAddress.parse("000000000000"));
        unit.setFixture(DemoData.buildFixture(count % 3 + 100, this.casa));
        unit.setOnline(true);
        unit.markChanged(true, false);
        network.addUnit(unit);
      }

      int sceneCount = network.getScenes(true).size();
      // get(0) throws when the demo data has no scenes. createDemoNetwork catches that throw.
      Scene2 template = (Scene2)network.getScenes(true).get(0);

      for(; sceneCount < 0; ++sceneCount) {
        Scene2 scene = template.getParentScene();
        scene.configure(0, 0, scene.position(), scene.getNetwork());
        scene.updateName(true);
        scene.getNetwork().addScene(scene, 0, true);
      }

      int eventCount = network.getUnsetEvents().size();
      SceneEvent event;
      // The first unset event is reused when one exists. Only a newly created event gets the
      // template scene as its target.
      if (eventCount > 0) {
        event = (SceneEvent)network.getUnsetEvents().get(0);
      } else {
        event = new SceneEvent(network);
      }

      if (eventCount == 0) {
        List<SceneRef> targets = new ArrayList<>();
        targets.add(new SceneRef(this.casa, template));
        event.setTargets(targets);
      }

      for(; eventCount < 0; ++eventCount) {
        network.insertEvent(event.copy(), 0, true);
      }

      // The demo gateway is added before its units fill the cache helper and the network
      // connects.
      network.getGatewayManager().addGateway(new DemoGateway(network));
      network.setLoadProgress(1.0F);
      network.setStatus(NetworkStatus.NetworkStatusLoaded);
      network.getCacheHelper().setUnits(network.getGatewayManager().getUnits());
      network.connectGateway();
    }

  }

  File getFirmwareFile(FirmwareGrade firmwareGrade) {
    String fileName;
    switch(firmwareGrade) {
    // Each grade has its own file in the data directory. Any grade not listed here shares the
    // "firmware" file.
    case FirmwareGradeExtended:
      fileName = "extendedFirmware";
      break;
    case FirmwareGradeExtendedUpgrade:
      fileName = "extendedFirmwareUpgrade";
      break;
    default:
      fileName = "firmware";
    }

    return new File(this.getDataDirectory(), fileName);
  }

  void setInitCalled(long time) {
    if (time != this.initCalled) {
      this.initCalled = time;
      this.fire();
    }

  }

  private void loadFixtureFromServer(Fixture fixture, ResultListener listener) {
    CasaLog.info(this + " loadFixtureFromServer " + fixture);
    // The status is read before the request, so the callback receives the status from the time of
    // the request.
    boolean wasLoaded = fixture.getStatus() == FixtureStatus.FixtureStatusLoaded;
    this.cloudConnector.loadFixture(fixture, new FixtureLoadCallback(this, fixture, wasLoaded, listener));
  }

  private void loadSettings(JSONObject settings) {
    // A null or empty object leaves every field at its current value, such as the defaults from
    // reset2().
    if (settings != null && settings.length() > 0) {
      JSONArray ignored = settings.optJSONArray("ignoredUnits");
      int index;
      // Ignored units are appended, not replaced, so the list is only a clean copy when it was
      // cleared before this call.
      if (ignored != null && ignored.length() > 0) {
        for(index = 0; index < ignored.length(); ++index) {
          String unitId = ignored.optString(index);
          if (unitId != null) {
            synchronized(this.ignoredUnits) {
              this.ignoredUnits.add(unitId);
            }
          }
        }
      }

      // The stored unlimitedAccess value is ignored, and the field is always true after loading.
      this.unlimitedAccess = true;
      this.photoViewAddHintShown = settings.optBoolean("photoViewAddHintShown", false);
      this.unitGridHintShown = settings.optBoolean("unitGridHintShown", false);
      this.resumeAutomationHintShown = settings.optBoolean("resumeAutomationHintShown", false);
      this.bluetoothDisabled = settings.optBoolean("bluetoothDisabled", false);
      this.hueDisabled = settings.optBoolean("hueDisabled", false);
      this.helpDisabled = settings.optBoolean("helpDisabled", false);
      this.beaconEnabled = settings.optBoolean("beaconEnabled", false);
      this.siteEnabled = settings.optBoolean("siteEnabled", false);
      this.helpLinkEnabled = settings.optBoolean("helpLinkEnabled", this.casa.getPlatform() == DeviceVariants.Variant.Occhio);
      this.deviceNotificationDisabled = settings.optBoolean("deviceNotificationDisabled", false);
      this.preferPreviousNetwork = settings.optBoolean("preferPreviousNetwork", true);
      this.preferredUiLanguage = settings.optString("preferredUiLanguage", (String)null);
      this.utilityEnabled = settings.optBoolean("utilityEnabled");
      this.extGatewayEnabled = settings.optBoolean("extGatewayEnabled");
      // optString without a fallback returns "" for a missing key, so adminSession and
      // adminUsername become empty strings, not null.
      this.adminSession = settings.optString("adminSession");
      this.adminUsername = settings.optString("adminUsername");
      this.multi = settings.optBoolean("multi", true);
      JSONArray vendors = settings.optJSONArray("enabledVendors");
      // Vendor flags are read only in multi-vendor builds. Stored entries beyond
      // enabledVendors.length are dropped, and missing entries keep the defaults set in reset2().
      if (vendors != null && vendors.length() > 0 && this.casa.getClientInfo().isMultiVendor()) {
        for(index = 0; index < vendors.length(); ++index) {
          boolean enabled = vendors.optBoolean(index);
          if (index < this.enabledVendors.length) {
            this.enabledVendors[index] = enabled;
          }
        }
      }

      // The stored vendorID is kept only if it equals the default or names an enabled vendor. For
      // example, with default -1, stored 3 and enabledVendors[3] false, vendorId falls back to -1.
      if (this.casa.getClientInfo().isMultiVendor()) {
        int defaultVendor = this.casa.getPlatform() == DeviceVariants.Variant.Veldenia ? -1 : this.casa.getPlatform().getCode();
        this.vendorId = settings.optInt("vendorID", defaultVendor);
        if (this.vendorId != defaultVendor && !this.isVendorEnabled(this.vendorId)) {
          this.vendorId = defaultVendor;
        }
      } else {
        // Single-vendor builds always use the variant's own id, even for the variant that maps to
        // -1 in reset2().
        this.vendorId = this.casa.getPlatform().getCode();
      }

      this.shownMotd = settings.optLong("shownMOTD");
      this.shownUpgrade = settings.optString("shownUpgrade", (String)null);
      this.cloudConnector.setServer(settings.optInt("server", -1), settings.optString("localServer", (String)null), false);
      this.initCalled = settings.optLong("initCalled", 0L);
      this.initData = settings.optJSONObject("initData");
      Object extendedValue;
      // Firmware versions come from initData when it is present. Otherwise they come from
      // top-level keys of the settings.
      if (this.initData != null) {
        this.firmware = UiUtils.toInt(this.initData.opt("firmware"));
        extendedValue = this.initData.opt("extendedFirmware");
      } else {
        this.firmware = UiUtils.toInt(settings.opt("firmware"));
        extendedValue = settings.opt("extendedFirmware");
      }

      this.extendedFirmware = UiUtils.toInt(extendedValue);
      // The palette always ends with exactly 10 entries: up to 10 are read from storage, then the
      // rest are filled with hue 0 and saturation 0. For example, 3 stored entries get 7 added.
      this.palette.clear();
      JSONArray paletteArray = settings.optJSONArray("palette");
      if (paletteArray != null) {
        for(index = 0; index < paletteArray.length() && index < 10; ++index) {
          this.palette.add(ColorPaint.fromJson(paletteArray.optJSONObject(index), this));
        }
      }

      ColorPaint paint;
      for(; this.palette.size() < 10; this.palette.add(paint)) {
        paint = new ColorPaint(this);
        paint.setHueSat(0.0F, 0.0F);
      }

      this.intervals.clear();
      JSONArray intervalArray = settings.optJSONArray("intervals");
      if (intervalArray != null) {
        // A non-integer entry is logged and skipped, and the remaining entries are still read.
        for(index = 0; index < intervalArray.length(); ++index) {
          try {
            int interval = intervalArray.getInt(index);
            this.intervals.add(interval);
          } catch (JSONException e) {
            CasaLog.error("intervals " + e, e);
          }
        }
      }

      // The value lives in a static field, so it applies to the whole process, not just this
      // instance.
      GcmListenerService.closedAlerts = settings.optBoolean("gwRestartOnClose", false);
      this.foreignGateway = settings.optJSONObject("foreignGateway");
      synchronized(this.publicKeys) {
        // Stored keys replace the current list. Entries that DeviceKey.fromJson cannot turn into a
        // key are dropped.
        this.publicKeys.clear();
        JSONArray keys = settings.optJSONArray("keys");
        if (keys != null) {
          for(index = 0; index < keys.length(); ++index) {
            DeviceKey key = DeviceKey.fromJson(keys.optJSONObject(index));
            if (key != null) {
              this.publicKeys.add(key);
            }
          }
        }
      }
    }

  }

  private void loadUser(JSONObject settings) {
    if (settings != null) {
      JSONObject userJson = settings.optJSONObject("user");
      CasaLog.info("loaded user: " + (userJson != null));
      this.user = UserAccount.fromJson(userJson, this);
    }

  }

  void applyInitData(JSONObject data) {
    this.initData = data;
    JSONArray keys = this.initData.optJSONArray("publicKeys");
    if (keys != null) {
      for(int index = 0; index < keys.length(); ++index) {
        this.publicKeys.add(DeviceKey.fromJson(keys.optJSONObject(index)));
      }
    }

    FirmwareGrade[] grades = FirmwareGrade.values();
    int count = grades.length;

    for(int index = 0; index < count; ++index) {
      FirmwareGrade grade = grades[index];
      String key;
      // Only the regular grade compares against "firmware". Every other grade, including the
      // extended upgrade, compares against "extendedFirmware". A missing key compares as version
      // 0.
      if (grade == FirmwareGrade.FirmwareGradeRegular) {
        key = "firmware";
      } else {
        key = "extendedFirmware";
      }

      int version = this.initData.optInt(key, 0);
      FirmwarePackage firmwarePackage = this.loadFirmware(grade);
      // A missing package, one that fails isPassed(), or one whose version differs causes the file
      // to be deleted before the download is requested, so loadFirmware returns null until the new
      // file arrives.
      if (firmwarePackage == null || firmwarePackage.getVersion() != version) {
        File file = this.getFirmwareFile(grade);
        UiUtils.deleteFile(file);
        this.requestFirmware(grade, new FirmwareVersionCallback(this, grade));
      }
    }

    // Persists the new initData together with the other settings.
    this.fire();
  }

  private Fixture createFixture(int id) {
    // The fixture is listed before any server request, so later lookups find it instead of
    // creating a second one. The server is asked only when the status after load() is still
    // Loading.
    Fixture fixture = new Fixture(this.casa, id);
    fixture.load();
    synchronized(this.fixtures) {
      this.fixtures.add(fixture);
    }

    if (fixture.getStatus() == FixtureStatus.FixtureStatusLoading) {
      this.loadFixtureFromServer(fixture, (ResultListener)null);
    }

    return fixture;
  }

  @SuppressLint({"HardwareIds"})
  private String deviceFingerprint() {
    // The five Build fields joined with "/" become the ownerId in onCreate.
    return "" + Build.MANUFACTURER + "/" + Build.PRODUCT + "/" + Build.DEVICE + "/" + Build.HARDWARE + "/" + Build.SERIAL;
  }

  /**
   * The keys must match those read in loadSettings, including "vendorID" and "shownMOTD". Renaming
   * one stops existing config files from loading that value. A JSONException skips the remaining
   * puts and returns the object as filled so far.
   */
  private JSONObject buildSettingsJson() {
    JSONObject settings = new JSONObject();

    try {
      settings.put("ignoredUnits", new JSONArray(this.getIgnoredUnitsSnapshot()));
      settings.put("unlimitedAccess", this.unlimitedAccess);
      settings.put("photoViewAddHintShown", this.photoViewAddHintShown);
      settings.put("unitGridHintShown", this.unitGridHintShown);
      settings.put("resumeAutomationHintShown", this.resumeAutomationHintShown);
      settings.put("vendorID", this.vendorId);
      settings.put("bluetoothDisabled", this.bluetoothDisabled);
      settings.put("hueDisabled", this.hueDisabled);
      settings.put("helpDisabled", this.helpDisabled);
      settings.put("beaconEnabled", this.beaconEnabled);
      settings.put("siteEnabled", this.siteEnabled);
      settings.put("helpLinkEnabled", this.helpLinkEnabled);
      settings.put("deviceNotificationDisabled", this.deviceNotificationDisabled);
      settings.put("preferPreviousNetwork", this.preferPreviousNetwork);
      // put with a null value removes the key, so a null language, upgrade or foreign gateway is
      // simply absent, and loadSettings then falls back to its defaults.
      settings.put("preferredUiLanguage", this.preferredUiLanguage);
      settings.put("utilityEnabled", this.utilityEnabled);
      settings.put("extGatewayEnabled", this.extGatewayEnabled);
      settings.put("adminSession", this.adminSession);
      settings.put("adminUsername", this.adminUsername);
      settings.put("multi", this.multi);
      JSONArray vendors = new JSONArray();
      boolean[] enabled = this.enabledVendors;
      int count = enabled.length;

      for(int index = 0; index < count; ++index) {
        boolean vendorEnabled = enabled[index];
        vendors.put(vendorEnabled);
      }

      settings.put("enabledVendors", vendors);
      settings.put("shownMOTD", this.shownMotd);
      settings.put("shownUpgrade", this.shownUpgrade);
      String localServer = this.cloudConnector.getCustomUrl();
      if (localServer != null) {
        settings.put("localServer", localServer);
      }

      settings.put("server", this.cloudConnector.getUrlIndex());
      // initCalled, initData, user and localServer are written only when they are set.
      if (this.initCalled > 0L) {
        settings.put("initCalled", this.initCalled);
      }

      if (this.initData != null) {
        settings.put("initData", this.initData);
      }

      JSONArray paletteArray = new JSONArray();
      Iterator it = this.palette.iterator();

      while(it.hasNext()) {
        ColorPaint paint = (ColorPaint)it.next();
        paletteArray.put(paint.toJson());
      }

      settings.put("palette", paletteArray);
      settings.put("intervals", this.buildIntervalsJson());
      settings.put("gwRestartOnClose", GcmListenerService.closedAlerts);
      if (this.user != null) {
        settings.put("user", this.user.toJson());
      }

      JSONArray keys = new JSONArray();
      synchronized(this.publicKeys) {
        it = this.publicKeys.iterator();

        while(it.hasNext()) {
          DeviceKey key = (DeviceKey)it.next();
          keys.put(key.toJson());
        }
      }

      settings.put("keys", keys);
      settings.put("foreignGateway", this.foreignGateway);
    } catch (JSONException e) {
      CasaLog.error("Acccount.exportNow failed", e);
    }

    return settings;
  }

  private JSONArray buildIntervalsJson() {
    JSONArray array = new JSONArray();
    Iterator it = this.intervals.iterator();

    while(it.hasNext()) {
      int interval = (Integer)it.next();
      array.put(interval);
    }

    return array;
  }

  private File getConfigFile() {
    return new File(this.getDataDirectory(), "config.plist");
  }

  private List<Fixture> getFixturesSnapshot() {
    synchronized(this.fixtures) {
      // The copy is made under the lock, so callers can iterate without holding it.
      return new ArrayList(this.fixtures);
    }
  }

  private List<String> getIgnoredUnitsSnapshot() {
    synchronized(this.ignoredUnits) {
      return new ArrayList(this.ignoredUnits);
    }
  }

  /**
   * Each catalog fixture is stored under both its catalog key and its decimal id, so
   * getFixtureByKey accepts either. An empty or missing catalog leaves the map empty.
   */
  private void importLocalFixtures() {
    UiUtils.trace("importLocalFixtures before");
    this.localFixtures.clear();
    JSONObject catalog = DemoData.loadDemoJson(this.casa, R.raw.hue_fixtures);
    if (catalog != null && catalog.length() > 0) {
      Iterator keys = catalog.keys();

      while(true) {
        while(true) {
          String key;
          JSONObject fixtureJson;
          int id;
          Fixture fixture;
          do {
            if (!keys.hasNext()) {
              UiUtils.trace("importLocalFixtures after");
              return;
            }

            key = (String)keys.next();
            fixtureJson = catalog.optJSONObject(key);
          } while(fixtureJson == null);

          id = fixtureJson.optInt("id");
          fixture = new Fixture(this.casa, id);
          fixture.loadFromJson(fixtureJson);
          fixture.setStatus(FixtureStatus.FixtureStatusLoaded);
          // Drawable name is the type prefix plus the lower-case catalog key.
          int imageId = UiUtils.getResources((AppCompatActivity)this.casa).getIdentifier((fixture.getType() == FixtureType.FixtureTypeBatterySwitch ? "switch_" : (fixture.getId() == 300000 ? "sensor_" : "hue_")) + key.toLowerCase(), "drawable", "veldenia.regent");
          // When the named drawable does not exist, profile fixtures and id 300000 get one
          // fallback image and every other fixture gets the other.
          if (imageId <= 0) {
            if (!fixture.isProfileFixtureId() && fixture.getId() != 300000) {
              imageId = R.drawable.hue_bulb;
            } else {
              imageId = R.drawable.dolphin_logo;
            }
          }

          InputStream stream = UiUtils.getResources((AppCompatActivity)this.casa).openRawResource(imageId);

          try {
            fixture.setImageBytes(UiUtils.readStream(stream), false);
          } catch (IOException e) {
            CasaLog.error("importLocalFixtures key=" + key + " e=" + e, e);
          }

          this.localFixtures.put(key, fixture);
          this.localFixtures.put(Integer.toString(id), fixture);
        }
      }
    }
  }

  public File getDataDirectory() {
    return this.fileProvider.getDocumentDirectory();
  }

  public String getAdminUsername() {
    return this.adminUsername;
  }

  public List<ColorPaint> getPalette() {
    return new ArrayList(this.palette);
  }

  public Casa getCasa() {
    return this.casa;
  }

  public String getAdminSession() {
    return this.adminSession;
  }

  public List<String> getEnabledVendorNames() {
    ArrayList names = new ArrayList();
    Iterator entries = this.casa.getAppInfo().getVariants().entrySet().iterator();

    while(entries.hasNext()) {
      Map.Entry entry = (Map.Entry)entries.next();
      DeviceVariants.Variant variant = (DeviceVariants.Variant)entry.getKey();
      DeviceVariants.VariantConfig config = (DeviceVariants.VariantConfig)entry.getValue();
      if (this.isVendorEnabled(variant.getCode())) {
        names.add(config.getName());
      }
    }

    return names;
  }

  public CloudConnector getCloudConnector() {
    return this.cloudConnector;
  }

  /**
   * The push token sent with networks and gateway settings, so the cloud can notify this device.
   * Kept as deviceName (the requests' "token", the stream's wires); null until registerPushToken.
   */
  public String getToken() {
    return this.deviceName;
  }

  public void registerPushToken(String token) {
    this.setDeviceName(token);
  }

  public String getOwnerId() {
    return this.ownerId;
  }

  public UserAccount getUser() {
    return this.user;
  }

  public boolean isBluetoothDisabled() {
    return this.bluetoothDisabled;
  }

  public boolean isPreferPreviousNetwork() {
    return this.preferPreviousNetwork;
  }

  public boolean isBeaconEnabled() {
    return this.beaconEnabled;
  }

  public boolean isDeviceNotificationDisabled() {
    return this.deviceNotificationDisabled;
  }

  public Network2 createNetwork() {
    return new Network2(this, 0);
  }

  public Site createProfile() {
    return new Site(this);
  }

  public UserAccount createUser() {
    return new UserAccount(this);
  }

  /**
   * The counter is not locked here. The callers in this class hold the networks lock when they
   * take an id.
   */
  public int takeNextPlaceId() {
    return this.nextPlaceId++;
  }

  /**
   * True once loadState has finished.
   */
  public boolean isReady() {
    return !this.loading;
  }

  public boolean isOffline() {
    return this.offline;
  }

  /**
   * A domain restored from a diagnostics backup shows its data only: no demo network is built.
   */
  public boolean isDemo() {
    return this.isOffline();
  }

  public Site getSelectedProfile() {
    return this.selectedProfile;
  }

  public void setSelectedProfile(Site profile) {
    if (this.selectedProfile != profile) {
      this.selectedProfile = profile;
    }

  }

  public boolean isPhotoViewAddHintShown() {
    return this.photoViewAddHintShown;
  }

  public boolean isExtGatewayEnabled() {
    return this.extGatewayEnabled;
  }

  public List<DeviceKey> getPublicKeysSnapshot() {
    synchronized(this.publicKeys) {
      return new ArrayList(this.publicKeys);
    }
  }

  public Network2 getSelectedNetwork() {
    return this.selectedNetwork;
  }

  public void retryNotFoundFixtures() {
    Iterator it = this.getFixturesSnapshot().iterator();

    while(it.hasNext()) {
      Fixture fixture = (Fixture)it.next();
      if (fixture.getStatus() == FixtureStatus.FixtureStatusNotFound) {
        this.loadFixtureFromServer(fixture, (ResultListener)null);
      }
    }

  }

  public Fixture getFixtureByKey(String key) {
    return (Fixture)this.localFixtures.get(key);
  }

  public int getVendorId() {
    return this.casa.getClientInfo().isMultiVendor() ? this.vendorId : this.casa.getPlatform().getCode();
  }

  /**
   * Holds the networks lock for the whole lookup. addNetwork also calls this method while holding
   * the same lock, which works because Java monitors are reentrant. A null uuid never matches, so
   * create=true with a null uuid always adds a new network.
   */
  public Network2 findOrCreateNetwork(String uuid, boolean create) {
    synchronized(this.networks) {
      Iterator it = this.getNetworksSnapshot().iterator();

      while(true) {
        while(true) {
          if (!it.hasNext()) {
            if (create) {
              Network2 created = new Network2(this, this.takeNextPlaceId());
              created.setType(NetworkType.NetworkTypeUnknown);
              created.setStatus(NetworkStatus.NetworkStatusLoading);
              created.setUuid(uuid);
              this.addNetwork(created);
              created.refresh((StateListener)null);
              // The sync mark is raised on every lookup with create set, for a found network as
              // well as for a new one.
              created.setSyncMark(created.getSyncMark() + 1);
              return created;
            }

            return null;
          }

          Network2 network = (Network2)it.next();
          if (uuid != null && uuid.equals(network.getUuidValue())) {
            if (create) {
              network.setSyncMark(network.getSyncMark() + 1);
            }

            return network;
          }
        }
      }
    }
  }

  /**
   * Returns null when the file is missing or empty, or when the package fails isPassed().
   */
  public FirmwarePackage loadFirmware(FirmwareGrade firmwareGrade) {
    File file = this.getFirmwareFile(firmwareGrade);
    byte[] data = this.readBytes(file);
    if (data != null && data.length > 0) {
      FirmwarePackage firmwarePackage = new FirmwarePackage(data);
      if (firmwarePackage.isPassed()) {
        return firmwarePackage;
      }
    }

    return null;
  }

  public void setShownMotd(long shownMotd) {
    if (shownMotd != this.shownMotd) {
      this.shownMotd = shownMotd;
      this.fire();
    }

  }

  public void handleBluetoothEvent(ResultListener listener) {
    this.defaultNetwork.handleBluetoothEvent(listener);
  }

  public void requestFixtureUpdate(ResultListener listener) {
    this.cloudConnector.loadInit(new CloudInitCallback(this, listener), this.casa.readCrashReport());
  }

  public void setCloudConnector(CloudConnector cloudConnector) {
    this.cloudConnector = cloudConnector;
  }

  public void loadFixture(Fixture fixture, ResultListener listener) {
    if (fixture != null) {
      this.loadFixtureFromServer(fixture, listener);
    }

  }

  public void addProfile(Site profile) {
    AccessControl access = new AccessControl(profile.getSiteId(), profile.getName(), AccessRole.RoleAdmin);
    access.setCertificate(profile);
    // A user must be set, or this throws. The new access gets the admin role.
    this.user.addSiteAccess(access);
    this.fire();
  }

  public void openPage(Network2 network, ResultListener listener) {
    if (this.pageHandler == null) {
      this.pageHandler = new ConflictChecker();
    }

    this.pageHandler.start(network, listener);
  }

  public void setUser(UserAccount user) {
    if (!UiUtils.equal(this.user, user)) {
      this.user = user;
      this.fire();
      if (this.user != null) {
        this.refreshSiteUser();
      }
    }

  }

  public void addPublicKey(DeviceKey key, boolean replace) {
    if (key != null) {
      synchronized(this.publicKeys) {
        if (replace) {
          // getPublicKey can create a built-in key for a known id and store it. With replace set,
          // that built-in entry is then removed here, so only the given key remains for that id.
          // Without replace, a second key with the same id is appended next to the first.
          DeviceKey existing = this.getPublicKey(key.getId());
          if (existing != null) {
            this.publicKeys.remove(existing);
          }
        }

        this.publicKeys.add(key);
      }
    }

  }

  public void requestFirmware(FirmwareGrade firmwareGrade, FirmwarePackageListener listener) {
    this.cloudConnector.loadFirmwareWithGrade(firmwareGrade, new FirmwareDownloadCallback(this, firmwareGrade, listener));
  }

  public void setForeignGateway(String name, JSONObject gateway) {
    // A null name maps to "default". A null gateway removes that entry, and fire() runs only when
    // something changed.
    if (name == null) {
      name = "default";
    }

    boolean changed = false;
    if (gateway != null) {
      if (this.foreignGateway == null) {
        this.foreignGateway = new JSONObject();
      }

      try {
        this.foreignGateway.put(name, gateway);
        changed = true;
      } catch (JSONException e) {
        CasaLog.error(this + " setForeignGateway: " + e, e);
      }
    } else if (this.foreignGateway != null && this.foreignGateway.remove(name) != null) {
      changed = true;
    }

    if (changed) {
      this.fire();
    }

  }

  public void writeJson(JSONObject json, File file) {
    // When offline, nothing is written to disk.
    if (!this.offline) {
      UiUtils.writeJsonFile(file, json);
    }

  }

  public void setBeaconEnabled(boolean beaconEnabled) {
    if (this.beaconEnabled != beaconEnabled) {
      this.beaconEnabled = beaconEnabled;
      this.fire();
    }

  }

  public boolean isIgnored(GatewayInfo info) {
    // A null info or a null gateway model is never ignored. Matching uses the unit id.
    if (info == null || info.getGatewayModel() == null) {
      return false;
    }

    Iterator it = this.getIgnoredUnitsSnapshot().iterator();

    String unitId;
    do {
      if (!it.hasNext()) {
        return false;
      }

      unitId = (String)it.next();
    } while(!unitId.equals(info.getGatewayModel().toHex()));

    return true;
  }

  public boolean writeBytes(byte[] data, File file) {
    // Returns false when offline, without writing.
    return !this.offline && UiUtils.writeFile(file, data);
  }

  public boolean isVendorIn(DeviceVariants.Variant... variants) {
    // Uses getVendorId(), so single-vendor builds compare against the variant id. An empty
    // argument list returns false.
    int current = this.getVendorId();
    DeviceVariants.Variant[] candidates = variants;
    int count = variants.length;

    for(int index = 0; index < count; ++index) {
      DeviceVariants.Variant variant = candidates[index];
      if (current == variant.getCode()) {
        return true;
      }
    }

    return false;
  }

  public byte[] readBytes(File file) {
    return UiUtils.readFile(file);
  }

  /**
   * Removes networks that are NotFound, closed networks whose login failed, and networks of
   * unknown type. All others stay.
   */
  public void refreshNetworkStates() {
    Iterator it = this.getNetworksSnapshot().iterator();

    while(it.hasNext()) {
      Network2 network = (Network2)it.next();
      if (network.getStatus2() != NetworkStatus.NetworkStatusNotFound) {
        switch(network.getType()) {
        case NetworkTypeClosed:
          if (network.getStatus2() == NetworkStatus.NetworkStatusLoginFailed) {
            break;
          }
          continue;
        case NetworkTypeUnknown:
          break;
        default:
          continue;
        }
      }

      network.removeNetwork();
    }
  }

  public Network2 findNetworkById(String id) {
    Iterator it = this.getNetworksSnapshot().iterator();

    Network2 network;
    do {
      if (!it.hasNext()) {
        return null;
      }

      network = (Network2)it.next();
    } while(id == null || !id.equals(network.getId()));

    return network;
  }

  public Network2 importNetwork(JSONObject json) {
    Network2 network = this.createNetwork();
    network.importJson(json, false);
    // An existing network with the same id wins, and the imported copy is discarded.
    Network2 existing = this.findNetworkById(network.getId());
    if (existing != null) {
      return existing;
    } else {
      this.addNetwork(network);
      return network;
    }
  }

  public JSONObject readConfigFile(File file) {
    return UiUtils.readJsonFile(file);
  }

  public void addIgnoredUnit(GatewayInfo info) {
    // isIgnored prevents adding the same unit id twice.
    if (info != null && info.getGatewayModel() != null && !this.isIgnored(info)) {
      synchronized(this.ignoredUnits) {
        this.ignoredUnits.add(info.getGatewayModel().toHex());
      }

      this.fire();
      this.dispatchSignal(EventType.deviceIgnoreChanged, info);
    }

  }

  public void addNetwork(Network2 network) {
    if (network != null) {
      synchronized(this.networks) {
        // A network with the same uuid is replaced, not duplicated. A null uuid finds nothing, so
        // nothing is replaced.
        Network2 existing = this.findOrCreateNetwork(network.getUuidValue(), false);
        if (existing != null) {
          this.networks.remove(existing);
        }

        // A place index of 0 means none is assigned yet. createNetwork() makes networks with index
        // 0.
        if (network.getPlaceIndex() == 0) {
          network.setPlaceIndex(this.takeNextPlaceId());
        }

        this.networks.add(network);
      }

      // The event is sent after the lock is released.
      this.dispatchSignal(EventType.networkWasAdded, network);
    }
  }

  public void setBluetoothDisabled(boolean bluetoothDisabled) {
    if (this.bluetoothDisabled != bluetoothDisabled) {
      this.bluetoothDisabled = bluetoothDisabled;
      this.fire();
      this.casa.restartBluetooth();
    }

  }

  public boolean isDelayed() {
    return false;
  }

  /**
   * Sessions are reset on a snapshot before the list is cleared. Deleting the data directory
   * removes config.plist and every place file. fire() then writes a new config without a user, and
   * startOver() runs last.
   */
  public void clearAccount() {
    Iterator it = this.getNetworksSnapshot().iterator();

    while(it.hasNext()) {
      Network2 network = (Network2)it.next();
      network.resetSession();
    }

    synchronized(this.networks) {
      this.networks.clear();
      UiUtils.deleteFile(this.getDataDirectory());
      // Place indexes restart at 1 because the place files were just deleted.
      this.nextPlaceId = 1;
    }

    synchronized(this.fixtures) {
      this.fixtures.clear();
    }

    synchronized(this.ignoredUnits) {
      this.ignoredUnits.clear();
    }

    synchronized(this.publicKeys) {
      this.publicKeys.clear();
    }

    this.user = null;
    UnitDetails.clearCache();
    this.fire();
    this.casa.startOver();
  }

  /**
   * Sessions belong to the server: every network's session and the user are dropped, the networks
   * and their data stay. fire() writes the settings, the server choice included.
   */
  public void resetSession() {
    for (Network2 network : this.getNetworksSnapshot()) {
      network.resetSession();
    }

    this.user = null;
    this.fire();
  }

  public List<Network2> getSiteNetworks(String siteId) {
    ArrayList<Network2> result = new ArrayList<>();
    Iterator it = this.getNetworksSnapshot().iterator();

    while(it.hasNext()) {
      Network2 network = (Network2)it.next();
      if (network.isAdmin() && siteId != null && siteId.equals(network.getSiteId())) {
        result.add(network);
      }
    }

    return result;
  }

  /**
   * The networks whose Hue bridge has this MAC; one bridge can serve several networks.
   */
  public List<Network2> findNetworksByHueMac(String mac) {
    ArrayList<Network2> result = new ArrayList<>();
    for (Network2 network : this.getNetworksSnapshot()) {
      if (mac != null && mac.equalsIgnoreCase(network.getHueMac())) {
        result.add(network);
      }
    }
    return result;
  }

  public void removeDuplicateNetworks(Network2 network) {
    if (network != null) {
      Iterator it = this.getNetworksSnapshot().iterator();

      while(true) {
        while(true) {
          Network2 other;
          do {
            do {
              if (!it.hasNext()) {
                return;
              }

              other = (Network2)it.next();
            } while(other == network);
          } while(other.getType() != NetworkType.NetworkTypeUnknown);

          // Only unknown-type networks with the same uuid are removed. The given network itself is
          // always kept.
          if (UiUtils.equal((Object)other.getUuidValue(), (Object)network.getUuidValue())) {
            synchronized(this.networks) {
              this.networks.remove(other);
            }
          }
        }
      }
    }

  }

  public void buildDiagnostics(JSONObject diagnostics) {
    try {
      JSONObject app = this.buildSettingsJson();
      if (app != null) {
        JSONObject userJson = app.optJSONObject("user");
        if (userJson != null) {
          // The masking changes only the copy built for diagnostics, not the stored user.
          userJson.put("password", "******");
          userJson.put("session", "******");
        }

        app.put("firmware", UiUtils.versionString(this.firmware));
        app.put("extendedFirmware", UiUtils.versionString(this.extendedFirmware));
      }

      diagnostics.put("app", app);
      JSONArray networkArray = new JSONArray();
      Iterator it = this.getNetworksSnapshot().iterator();

      while(it.hasNext()) {
        Network2 network = (Network2)it.next();
        networkArray.put(network.exportDiagnostic());
      }

      diagnostics.put("networks", networkArray);
      if (this.initData != null) {
        // The round trip through toString copies initData, so the stored object keeps its numeric
        // versions.
        JSONObject initCopy = new JSONObject(this.initData.toString());
        initCopy.put("firmware", UiUtils.versionString(initCopy.optInt("firmware")));
        initCopy.put("extendedFirmware", UiUtils.versionString(initCopy.optInt("extendedFirmware")));
        diagnostics.optJSONObject("app").put("initData", initCopy);
      }

      JSONArray fixtureArray = new JSONArray();
      Iterator fixtureIt = this.getFixturesSnapshot().iterator();

      while(fixtureIt.hasNext()) {
        Fixture fixture = (Fixture)fixtureIt.next();
        fixtureArray.put(fixture.toJson());
      }

      diagnostics.put("fixtures", fixtureArray);
    } catch (JSONException e) {
      CasaLog.error(this + " buildDiagnostics throws " + e, e);
    }

  }

  public void setDeviceNotificationDisabled(boolean deviceNotificationDisabled) {
    if (this.deviceNotificationDisabled != deviceNotificationDisabled) {
      this.deviceNotificationDisabled = deviceNotificationDisabled;
      this.fire();
    }

  }

  public boolean isResumeAutomationHintShown() {
    return this.resumeAutomationHintShown;
  }

  public void removeIgnoredUnit(GatewayInfo info) {
    if (this.isIgnored(info)) {
      synchronized(this.ignoredUnits) {
        this.ignoredUnits.remove(info.getGatewayModel().toHex());
      }

      this.fire();
      this.dispatchSignal(EventType.deviceIgnoreChanged, info);
    }

  }

  // Keeps the seven most recently used intervals, newest first.
  public void addInterval(int interval) {
    // Integer.valueOf forces List.remove(Object), which removes by value. remove(int) would remove
    // by position. For example, [5, 10, 15] with 10 added becomes [10, 5, 15].
    this.intervals.remove(Integer.valueOf(interval));
    this.intervals.add(0, interval);

    // An eighth entry drops the oldest value, which is at the end of the list.
    while(this.intervals.size() > 7) {
      this.intervals.remove(this.intervals.size() - 1);
    }

    this.fire();
  }

  public void removeNetwork(Network2 network) {
    if (network != null) {
      boolean removed = false;
      synchronized(this.networks) {
        if (this.networks.contains(network)) {
          this.networks.remove(network);
          removed = true;
        }
      }

      if (removed) {
        this.fire();
      }

      // Deselects even when the network was not in the list.
      if (network == this.getSelectedNetwork()) {
        this.casa.getUi().selectNetwork(null, true);
      }

    }
  }

  public void setAdminSession(String adminSession) {
    if (!UiUtils.equal((Object)adminSession, (Object)this.adminSession)) {
      this.adminSession = adminSession;
      this.fire();
    }

  }

  /**
   * Rebuilds the model from a diagnostics-shaped object with "app", "fixtures" and "networks"
   * keys, the same layout buildDiagnostics writes. The user's password and session, which
   * buildDiagnostics masks with "******", are left out, so the restored user has none.
   */
  public void restoreFromBackup(JSONObject backup) {
    this.reset2();
    this.importLocalFixtures();
    // This must be set before loadSettings runs. Once offline is true, fire() and writeJson() skip
    // the disk, so the restored settings never overwrite config.plist. Nothing in this class sets
    // offline back to false.
    this.offline = true;
    JSONObject app = backup.optJSONObject("app");
    this.loadSettings(app);
    JSONArray fixtureArray = backup.optJSONArray("fixtures");
    int index;
    if (fixtureArray != null && fixtureArray.length() > 0) {
      for(index = 0; index < fixtureArray.length(); ++index) {
        JSONObject fixtureJson = fixtureArray.optJSONObject(index);
        if (fixtureJson != null) {
          Fixture fixture = Fixture.fromJson(fixtureJson, this.casa);
          if (fixture != null) {
            // The fixture is stored locally and also handed to cloudConnector, so cloudConnector
            // must already be set.
            this.fixtures.add(fixture);
            this.cloudConnector.loadFixtureIcon(fixture, new NoOpCallback(this));
          }
        }
      }
    }

    JSONArray networkArray = backup.optJSONArray("networks");
    if (networkArray != null && networkArray.length() > 0) {
      for(index = 0; index < networkArray.length(); ++index) {
        JSONObject networkJson = networkArray.optJSONObject(index);
        if (networkJson != null) {
          Network2 network = this.createNetwork();
          network.restoreDiagnostic(networkJson);
          this.networks.add(network);
        }
      }
    }

    Network2.unmask(app != null ? app.optJSONObject("user") : null, "password", "session");

    // The user is loaded after the networks are added, so resolveSite() and user.refresh() see the
    // restored networks.
    this.loadUser(app);
    Iterator it = this.networks.iterator();

    while(it.hasNext()) {
      Network2 network = (Network2)it.next();
      network.resolveSite();
    }

    if (this.user != null) {
      this.refreshSiteUser();
    }

  }

  /**
   * Runs only once per empty model. It returns at once while another load is running or when any
   * network is already present, so repeated onStart calls cost nothing. After clearAccount()
   * empties the list, a later call loads again.
   */
  public void loadState() {
    synchronized(this.networks) {
      if (this.loading || this.networks.size() > 0) {
        return;
      }

      // The flag is set while holding the networks lock, so two threads cannot both pass the guard
      // above.
      this.loading = true;
    }

    this.importLocalFixtures();
    this.syncManager.load();
    JSONObject settings = this.readConfigFile(this.getConfigFile());
    this.loadSettings(settings);
    UnitDetails.initCacheDir(this.casa);
    synchronized(this.networks) {
      // Each network is stored in a file named "place" followed by its index.
      File[] files = this.getDataDirectory().listFiles();
      if (files != null) {
        for(int index = 0; index < files.length; ++index) {
          File file = files[index];
          String name = file.getName();
          if (name != null && name.startsWith("place")) {
            try {
              // The prefix "place" is 5 characters long, so the rest of the name is the index. For
              // example, "place12" gives index 12 and raises nextPlaceId to at least 13, so new
              // networks never reuse a stored index. A name with a non-numeric rest is logged and
              // skipped, and nextPlaceId is not raised for it.
              int placeIndex = Integer.parseInt(name.substring(5));
              int next = placeIndex + 1;
              if (next > this.nextPlaceId) {
                this.nextPlaceId = next;
              }

              Network2 network = new Network2(this, placeIndex);
              // Only networks that load are kept. When two files hold the same uuid, the file read
              // later replaces the earlier one.
              if (network.isLoaded()) {
                Network2 existing = this.findOrCreateNetwork(network.getUuidValue(), false);
                if (existing != null) {
                  this.networks.remove(existing);
                }

                this.networks.add(network);
                CasaLog.info(this + " imported from device network: " + network);
              }
            } catch (NumberFormatException e) {
              CasaLog.error("failed loading network from " + file.getAbsolutePath(), e);
            }
          }
        }
      }

      this.loadUser(settings);
      Iterator it = this.networks.iterator();

      while(it.hasNext()) {
        Network2 network = (Network2)it.next();
        network.resolveSite();
      }

      if (this.user != null) {
        this.refreshSiteUser();
      }

      this.loading = false;
    }
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
  public void onCreate() {
    // ownerId is set before loadState, so anything created while loading can read it.
    this.setOwnerId(this.deviceFingerprint());
    this.loadState();
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
  public void onDestroy() {
    // The settings are still saved when offline, even though shutdown() does nothing then.
    this.shutdown();
    this.syncManager.save();
  }

  public boolean isSiteEnabled() {
    return this.siteEnabled;
  }

  public String getShownUpgrade() {
    return this.shownUpgrade;
  }

  public List<Site> getSiteProfiles() {
    ArrayList profiles = new ArrayList();
    if (this.user != null) {
      Iterator it = this.user.getSiteAccess().iterator();

      while(it.hasNext()) {
        AccessControl access = (AccessControl)it.next();
        // The certificate is cast to Site and gets its access's networks attached each time this
        // is called.
        Site profile = (Site)access.getCertificate();
        profile.setNetworks(access.getNetworks());
        profiles.add(profile);
      }
    }

    return profiles;
  }

  public DeviceTracker getSyncManager() {
    return this.syncManager;
  }

  public Site findProfile(String siteId) {
    Iterator it = this.getSiteProfiles().iterator();

    Site profile;
    do {
      if (!it.hasNext()) {
        return null;
      }

      profile = (Site)it.next();
    } while(!UiUtils.equal((Object)profile.getSiteId(), (Object)siteId));

    return profile;
  }

  public int getExtendedFirmware() {
    return this.extendedFirmware;
  }

  public boolean isHueBlocked() {
    return this.hueDisabled || !this.casa.getHueConnector().isDiscoveryEnabled();
  }

  public JSONObject getForeignGateway() {
    return this.foreignGateway;
  }

  public boolean isHelpLinkEnabled() {
    return this.helpLinkEnabled;
  }

  public boolean isUnitGridHintShown() {
    return this.unitGridHintShown;
  }

  public void setUnitGridHintShown(boolean unitGridHintShown) {
    if (this.unitGridHintShown != unitGridHintShown) {
      this.unitGridHintShown = unitGridHintShown;
      this.fire();
    }

  }

  public boolean isUnlimitedAccess() {
    return this.unlimitedAccess;
  }

  public JSONObject getInitData() {
    return this.initData;
  }

  public int getFirmware() {
    return this.firmware;
  }

  public String getUiLanguage() {
    return this.preferredUiLanguage;
  }

  public boolean isMulti() {
    return this.multi;
  }

  public boolean isHelpDisabled() {
    return this.helpDisabled;
  }

  public void setHelpDisabled(boolean helpDisabled) {
    if (this.helpDisabled != helpDisabled) {
      this.helpDisabled = helpDisabled;
      this.fire();
    }

  }

  public boolean isUtilityAvailable() {
    // Offline mode always makes the utility available.
    return this.utilityEnabled || this.offline;
  }

  public boolean isVendorEnabled(int vendor) {
    // -1 and any out-of-range id count as disabled.
    return vendor >= 0 && vendor < this.enabledVendors.length && this.enabledVendors[vendor];
  }

  public boolean isUtilityEnabled() {
    return this.utilityEnabled;
  }

  public void refreshFixtures() {
    Iterator it = this.localFixtures.values().iterator();

    Fixture fixture;
    while(it.hasNext()) {
      fixture = (Fixture)it.next();
      fixture.invalidateImages();
    }

    it = this.fixtures.iterator();

    while(it.hasNext()) {
      fixture = (Fixture)it.next();
      fixture.invalidateImages();
    }

  }

  public void setUiLanguage(String language) {
    if (!UiUtils.equal((Object)this.preferredUiLanguage, (Object)language)) {
      this.preferredUiLanguage = language;
      this.fire();
      // fire() runs first so that the new value is on disk before startOver().
      this.casa.startOver();
    }

  }

  public String getDeviceName() {
    return this.deviceName;
  }

  public void markResumeAutomationHintShown() {
    if (!this.resumeAutomationHintShown) {
      this.resumeAutomationHintShown = true;
      this.fire();
    }

  }

  /**
   * Returns the live list. Callers must synchronize on it or use getNetworksSnapshot().
   */
  public List<Network2> getNetworks() {
    return this.networks;
  }

  public void setExtGatewayEnabled(boolean extGatewayEnabled) {
    if (extGatewayEnabled != this.extGatewayEnabled) {
      this.extGatewayEnabled = extGatewayEnabled;
      this.fire();
    }

  }

  public void setHelpLinkEnabled(boolean helpLinkEnabled) {
    if (this.helpLinkEnabled != helpLinkEnabled) {
      this.helpLinkEnabled = helpLinkEnabled;
      this.fire();
      this.casa.startOver();
    }

  }

  @Override
  public void fire() {
    // Every change rewrites the whole settings object, not just the changed field.
    if (!this.offline) {
      JSONObject settings = this.buildSettingsJson();
      this.writeJson(settings, this.getConfigFile());
    }

  }

  public List<Integer> getIntervalsUpTo(int limit) {
    ArrayList result = new ArrayList();
    Iterator it = this.intervals.iterator();

    while(it.hasNext()) {
      int interval = (Integer)it.next();
      // The limit is inclusive, and the stored order is kept.
      if (interval <= limit) {
        result.add(interval);
      }
    }

    return result;
  }

  public List<Network2> getAdminNetworks() {
    List<Network2> result = new ArrayList<>();
    Iterator it = this.getNetworksSnapshot().iterator();

    while(it.hasNext()) {
      Network2 network = (Network2)it.next();
      if (network.isAdmin()) {
        result.add(network);
      }
    }

    return result;
  }

  public ArrayList<Network2> getRemoteNetworks() {
    ArrayList<Network2> result = new ArrayList<>();
    Iterator it = this.getNetworksSnapshot().iterator();

    while(it.hasNext()) {
      Network2 network = (Network2)it.next();
      // Demo networks are never counted as remote.
      if (network.isRemote() && !network.isDemo()) {
        result.add(network);
      }
    }

    return result;
  }

  public long getShownMotd() {
    return this.shownMotd;
  }

  public Network2 findNetworkByIndex(int placeIndex) {
    Iterator it = this.getNetworksSnapshot().iterator();

    while(it.hasNext()) {
      Network2 network = (Network2)it.next();
      if (placeIndex == network.getPlaceIndex()) {
        return network;
      }
    }

    return null;
  }

  public void setOwnerId(String ownerId) {
    this.ownerId = ownerId;
  }

  public void setHueDisabled(boolean hueDisabled) {
    if (this.hueDisabled != hueDisabled) {
      this.hueDisabled = hueDisabled;
      this.fire();
      this.casa.restartHue();
    }

  }

  public List<Network2> getNetworksSnapshot() {
    synchronized(this.networks) {
      return new ArrayList(this.networks);
    }
  }

  // Falls back to built-in keys for ids without a stored key.
  public DeviceKey getPublicKey(int id) {
    // Id 0 never resolves to a key, not even a stored one.
    if (id == 0) {
      return null;
    } else {
      Iterator it = this.getPublicKeysSnapshot().iterator();

      DeviceKey key;
      do {
        if (!it.hasNext()) {
          key = null;
          if (id == 51802) {
            key = new DeviceKey(id, "a0933283ca3ea5b49fc2dbbe3de14ff1e54499134f04308b90b12bb54daa1067bc305d26e77016d2c6d7e57c90b10168584a22ac79da73ba1400e40a2cbabf29", true);
          } else if (id == 51803) {
            key = new DeviceKey(id, "971bb4af88fbf255914ba73e39a38559a013fe7a03293c32a948996f895dcc87236f7ff7619d024518aeebc44577ef9cdc80904d00807127f4ac7cfea5bd4144", true);
          }

          // A built-in key is added to the store the first time it is looked up, so later lookups
          // find it in the list. It reaches config.plist only with the next fire().
          if (key != null) {
            this.addPublicKey(key, false);
            return key;
          }

          return null;
        }

        key = (DeviceKey)it.next();
      } while(id != key.getId());

      return key;
    }
  }

  public void setDeviceName(String deviceName) {
    this.deviceName = deviceName;
  }

  public void setShownUpgrade(String shownUpgrade) {
    if (!UiUtils.equal((Object)this.shownUpgrade, (Object)shownUpgrade)) {
      this.shownUpgrade = shownUpgrade;
      this.fire();
    }

  }

  public void setMulti(boolean multi) {
    if (this.multi != multi) {
      this.multi = multi;
      this.fire();
    }

  }

  @OnLifecycleEvent(Lifecycle.Event.ON_START)
  public void onStart() {
    this.startTimer();
    this.loadState();
    // 86400000 ms is 24 hours. When initCalled is 0, which is the case when it was never stored,
    // the request is sent on the first start. A pending crash report forces the request regardless
    // of age.
    if (System.currentTimeMillis() > this.getInitCalled() + 86400000L || this.casa.hasCrashReport()) {
      this.requestFixtureUpdate((ResultListener)null);
    }

    // Only keep-alive networks reconnect here. onStop resets the state of all other networks.
    Iterator it = this.getNetworksSnapshot().iterator();

    while(it.hasNext()) {
      Network2 network = (Network2)it.next();
      if (network.isKeptAlive()) {
        network.connectGateway();
      }
    }

  }

  public void setPhotoViewAddHintShown(boolean photoViewAddHintShown) {
    if (this.photoViewAddHintShown != photoViewAddHintShown) {
      this.photoViewAddHintShown = photoViewAddHintShown;
      this.fire();
    }

  }

  @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
  public void onStop() {
    // The timer is always stopped, even when offline. Network reset and saving are skipped when
    // offline.
    this.stopTimer();
    if (!this.offline) {
      Iterator it = this.getNetworksSnapshot().iterator();

      while(it.hasNext()) {
        Network2 network = (Network2)it.next();
        if (!network.isKeptAlive()) {
          network.resetState();
        }
      }

      this.syncManager.save();
    }

  }

  public Network2 setSelectedNetwork(Network2 network) {
    Network2 previous = this.selectedNetwork;
    // Returns the previous network only when the selection changes. null means unchanged or no
    // previous selection. The selection is not persisted.
    if (previous != network) {
      this.selectedNetwork = network;
      return previous;
    } else {
      return null;
    }
  }

  public void setVendorId(int vendorId) {
    if (vendorId != this.vendorId) {
      this.vendorId = vendorId;
      this.fire();
    }

  }

  public void setAdminUsername(String adminUsername) {
    if (!UiUtils.equal((Object)adminUsername, (Object)this.adminUsername)) {
      this.adminUsername = adminUsername;
      this.fire();
    }

  }

  public void setPreferPreviousNetwork(boolean preferPreviousNetwork) {
    if (this.preferPreviousNetwork != preferPreviousNetwork) {
      this.preferPreviousNetwork = preferPreviousNetwork;
      this.fire();
    }

  }

  public void setUtilityEnabled(boolean utilityEnabled) {
    if (utilityEnabled != this.utilityEnabled) {
      this.utilityEnabled = utilityEnabled;
      this.fire();
    }

  }

  public Network2 createDemoNetwork() {
    Network2 selected = this.getSelectedNetwork();
    // A demo network that is still selected is reset before DemoData is cleared for the new one.
    if (selected != null && selected.isDemo()) {
      selected.resetState();
    }

    DemoData.clear();
    Network2 demo = this.createNetwork();

    try {
      JSONObject demoJson = DemoData.loadDemoJson(this.casa, R.raw.demo);
      this.initNetwork(demoJson, demo);
    } catch (Throwable e) {
      demo.resetState();
      DemoData.clear();
    }

    // The name is read before setFirmwareGrade and set again after it, so the returned network
    // keeps the same name.
    String name = demo.name();
    demo.setFirmwareGrade(FirmwareGrade.FirmwareGradeExtended);
    demo.setName(name);
    return demo;
  }

  // Payload is a space separated list of "n:<network id>" and "u:<user uuid>" entries.
  public void applyPushPayload(String payload) {
    // A payload that starts with neither prefix refreshes every network and the site user. Later
    // entries without a prefix are treated as network ids. For example, "n:a u:b c" refreshes
    // network a, checks user b and refreshes network c.
    if (payload != null && payload.length() > 0 && (payload.startsWith("n:") || payload.startsWith("u:"))) {
      String[] entries = payload.split(" ");
      int count = entries.length;

      for(int index = 0; index < count; ++index) {
        String entry = entries[index];
        if (entry.startsWith("u:")) {
          String userUuid = entry.substring(2);
          // A user entry takes effect only when it names the current user.
          if (this.siteEnabled && this.user != null && UiUtils.equal((Object)userUuid, (Object)this.user.getUuid())) {
            this.refreshSiteUser();
          }
        } else {
          if (entry.startsWith("n:")) {
            entry = entry.substring(2);
          }

          Network2 network = this.findNetworkById(entry);
          if (network != null) {
            network.refresh((StateListener)null);
          }
        }
      }
    } else {
      Iterator it = this.getNetworksSnapshot().iterator();

      while(it.hasNext()) {
        Network2 network = (Network2)it.next();
        network.refresh((StateListener)null);
      }

      this.refreshSiteUser();
    }

  }

  public void authorizeUnlimitedAccess() {
    if (!this.unlimitedAccess) {
      this.unlimitedAccess = true;
      this.fire();
      Iterator it = this.getNetworksSnapshot().iterator();

      while(it.hasNext()) {
        Network2 network = (Network2)it.next();
        // One event is sent per network, after the new value is saved.
        this.dispatchSignal(EventType.unlimitedAccessWasAuthorized, network);
      }
    }

  }

  public void setSiteEnabled(boolean siteEnabled) {
    if (this.siteEnabled != siteEnabled) {
      this.siteEnabled = siteEnabled;
      this.fire();
      this.casa.startOver();
    }

  }
}
