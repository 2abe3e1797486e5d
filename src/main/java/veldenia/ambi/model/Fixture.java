/*
 * Holds one device type's description (controls, parameters, buttons, capability flags, firmware
 * numbers, image and localized strings) and turns packed control states into colors, levels and
 * text. A description arrives either from a binary packet through readFrom or from a saved JSON
 * object through loadFromJson or fromJson, and saveToFile writes it back as JSON to a file named
 * by the id in the domain's data directory. Both import paths clear the controls and re-add them
 * in order through addControl, which gives each control an offset equal to the summed lengths of
 * the controls before it and keeps typed references to controls of each kind. Methods that change
 * a State write only into a copy and return it. The control, dimmer, appearance and profile lists
 * each lock on themselves and are handed out as copies.
 */
package veldenia.ambi.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.DataReader;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fixture implements Comparable {

	/**
	 * Values for the flags varint read by readFrom. The first four are single bits; the last two
	 * are not bits but a shift of 4 and a 3-bit mask that pull the switch scheme out of bits 4 to
	 * 6. For example, flags 0x23 sets smart switch (1) and push button (2), clears presence (4)
	 * and rotary (8), and gives a scheme field of (0x23 >> 4) & 7 = 2, which readFrom passes on as
	 * ordinal 1.
	 */
	private enum FixtureFlag {
		FixtureFlagHasSmartSwitch(1),
		FixtureFlagHasPushButton(2),
		FixtureFlagHasPresenceSensor(4),
		FixtureFlagHasRotarySwitch(8),
		FixtureFlagSwitchConfigSchemeOffset(4),
		FixtureFlagSwitchConfigSchemeMask(7);

		private final int value;

		FixtureFlag(int value) {
			this.value = value;
		}

		int getValue() {
			return this.value;
		}
	}

	/**
	 * Context for resources, the data directory, the domain firmware and the build time; set once
	 * in the constructor.
	 */
	private final Casa casa;
	private int id;
	private FixtureType type = FixtureType.FixtureTypeLuminaire;
	/**
	 * Length of a full State for this fixture; it sizes the states built by defaultState and
	 * createOffState and is the minimum size ensureState accepts.
	 */
	private int stateLength;
	/**
	 * Summed length of the leading run of read-only controls, recomputed by
	 * updateControlStateLength and reset to 0 by clearControls.
	 */
	private int controlStateSum;
	private FixtureStatus status = FixtureStatus.FixtureStatusLoading;
	private int stateMode;
	private String vendor;
	private int vendorId;
	private String model;
	private String mode;
	/**
	 * Translation table from the saved JSON: each key maps to an object of language code to text,
	 * read by localize.
	 */
	private JSONObject strings;
	private long time;
	/**
	 * Zero means unset: exportJson then writes the current time, and loadFromJson forces zero when
	 * the saved entry was written by an older build.
	 */
	private long loadTime;
	private int firmware;
	private int extendedFirmware;
	private int vendorFirmware;
	private int addonFirmware;
	private int extendedAddonFirmware;
	private int board;
	private int module;
	private String addonType;
	private FixtureOwner owner = FixtureOwner.FixtureOwnerUnknown;
	private final List<Integer> appearances;
	private final List<Integer> profiles;
	private boolean hasSmartSwitch;
	private boolean hasPushButton;
	private boolean hasRotarySwitch;
	private int pushButtonCount;
	private boolean hasPresenceSensor;
	private boolean hasModes;
	private boolean hasStartupState;
	private JSONArray gamut;
	/**
	 * All controls in state order; guarded by its own monitor and read by other methods through
	 * the copy from getControls.
	 */
	private final List<FixtureControl> controls;
	private final List<Parameter> parameters;
	private final List<ButtonConfig> buttons;
	private Bitmap image;
	private byte[] imageBytes;
	private RgbControl rgbControl;
	private XyControl xyControl;
	private VerticalControl verticalControl;
	private WhiteControl whiteControl;
	private TemperatureControl temperatureControl;
	private ColorSourceControl colorSourceControl;
	private DimmerControl dimmerControl;
	private BatteryControl batteryControl;
	private OverheatControl overheatControl;
	private BallastFailureControl ballastFailureControl;
	private WhiteColorBalanceControl whiteColorBalanceControl;
	private LuxFixtureControl luxControl;
	private PresenceControl presenceControl;
	private boolean hasSensor;
	private int maxLux;
	/**
	 * Dimmer controls in the order added; each dimmer's level is its position in this list, so the
	 * first dimmer has level 0.
	 */
	private final List<FixtureControl> dimmers;
	/**
	 * Built lazily by getEnabledControls and set back to null only by clearControls, so it stays
	 * valid only while the control list is unchanged.
	 */
	private List<FixtureControl> enabledControlsCache;
	private SwitchScheme switchControlScheme = SwitchScheme.SwitchSchemeUnknown;

	/**
	 * Starts with a state length of 8, no controls, Loading status and smart switch assumed
	 * present until a packet or JSON says otherwise.
	 */
	public Fixture(Casa casa, int id) {
		this.casa = casa;
		this.id = id;
		this.stateLength = 8;
		this.stateMode = 0;
		this.controls = new ArrayList<>();
		this.appearances = new ArrayList<>();
		this.profiles = new ArrayList<>();
		this.parameters = new ArrayList<>();
		this.buttons = new ArrayList<>();
		this.dimmers = new ArrayList<>();
		this.hasSmartSwitch = true;
	}

	/**
	 * A null object gives null; otherwise the id is taken first, then the full description, and
	 * the result is marked Loaded without touching any file.
	 */
	public static Fixture fromJson(JSONObject json, Casa casa) {
		if (json != null) {
			Fixture fixture = new Fixture(casa, json.optInt("id"));
			fixture.loadFromJson(json);
			fixture.setStatus(FixtureStatus.FixtureStatusLoaded);
			return fixture;
		}
		return null;
	}

	/**
	 * Registers a control and caches a typed reference by control type; most kinds keep the last
	 * one added, dimmers keep the first. A null control is ignored. Callers must add controls in
	 * state order, because the sensor group case looks backwards through the list.
	 */
	private void addControl(FixtureControl control) {
		if (control == null) {
			return;
		}
		control.setAttributes(this);
		synchronized (this.controls) {
			this.controls.add(control);
		}
		switch (control.getControlType()) {
			case FixtureControlTypeRGB:
				this.rgbControl = (RgbControl) control;
				break;
			case FixtureControlTypeBattery:
				this.batteryControl = (BatteryControl) control;
				break;
			case FixtureControlTypeColorTemperature:
				this.temperatureControl = (TemperatureControl) control;
				break;
			case FixtureControlTypeDimmer:
				// Only the first dimmer becomes the main dimmer; every dimmer still joins the
				// dimmers list.
				if (this.dimmerControl == null) {
					this.dimmerControl = (DimmerControl) control;
				}
				// Level is set before the add, so it equals the count of dimmers already present:
				// 0, 1, 2 and so on.
				synchronized (this.dimmers) {
					((DimmerControl) control).setLevel(this.dimmers.size());
					this.dimmers.add(control);
				}
				break;
			case FixtureControlTypeSensor:
				this.hasSensor = true;
				break;
			case FixtureControlTypeOverheatIndicator:
				this.overheatControl = (OverheatControl) control;
				break;
			case FixtureControlTypeSensorGroupValue:
				// attach the group value to the sensor controls directly preceding it
				int i = this.controls.size() - 2;
				while (i >= 0) {
					FixtureControl inner = this.controls.get(i);
					// Walks back from the control just before the group value and stops at the
					// first null or non-sensor entry. For example, [dimmer, sensor, sensor, group]
					// attaches the two sensors and stops at the dimmer.
					if (inner == null || inner.getControlType() != FixtureControlType.FixtureControlTypeSensor) {
						break;
					}
					((SensorFixtureControl) inner).attachTo((SensorGroupValueFixtureControl) control);
					i--;
				}
				break;
			case FixtureControlTypeLux:
				this.luxControl = (LuxFixtureControl) control;
				break;
			case FixtureControlTypeBallastFailureIndicator:
				this.ballastFailureControl = (BallastFailureControl) control;
				break;
			case FixtureControlTypePresence:
				this.presenceControl = (PresenceControl) control;
				break;
			case FixtureControlTypeVertical:
				this.verticalControl = (VerticalControl) control;
				break;
			case FixtureControlTypeWhite:
				this.whiteControl = (WhiteControl) control;
				break;
			case FixtureControlTypeXY:
				this.xyControl = (XyControl) control;
				break;
			case FixtureControlTypeWhiteColorBalance:
				this.whiteColorBalanceControl = (WhiteColorBalanceControl) control;
				break;
			case FixtureControlTypeColorSource:
				this.colorSourceControl = (ColorSourceControl) control;
				break;
			default:
				break;
		}
	}

	/**
	 * Null bytes leave the current image as it is; otherwise the decoded bitmap is scaled through
	 * UiUtils with 300 as the size argument.
	 */
	private void decodeImage(byte[] bytes) {
		if (bytes != null) {
			this.image = UiUtils.scaleBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length), 300);
		}
	}

	/**
	 * Keys starting with control_ or unit_ may also name an app string resource.
	 */
	private static boolean isPrefixedKey(String str) {
		return str != null && (str.startsWith("control_") || str.startsWith("unit_"));
	}

	/**
	 * Resolves a key to display text. A prefixed key such as control_x is looked up in the strings
	 * table as $control_x and remembered as a resource name. The table entry gives text for the
	 * device language, else English. Plain text is returned at once; a prefixed text becomes the
	 * resource name instead. A resource found by that name replaces the key; otherwise the key
	 * comes back unchanged, and null gives an empty string.
	 */
	private String localize(String key) {
		if (key == null) {
			return "";
		}
		String lookupKey = key;
		String resourceKey = null;
		if (isPrefixedKey(key)) {
			resourceKey = key;
			lookupKey = "$" + key;
		}
		JSONObject translations = this.strings != null ? this.strings.optJSONObject(lookupKey) : null;
		if (translations != null) {
			String language = getCasa().getResources().getConfiguration().locale.getLanguage();
			String localized = translations.optString(language, null);
			// English is the fallback only when the device language is not English already, which
			// avoids a second identical lookup.
			if (localized == null && !language.equals("en")) {
				localized = translations.optString("en", null);
			}
			if (localized != null) {
				if (!isPrefixedKey(localized)) {
					return localized;
				}
				resourceKey = localized;
			}
		}
		if (resourceKey != null) {
			// getIdentifier returns 0 when no string resource has that name, so only a positive id
			// is read.
			int identifier = UiUtils.getResources(getCasa())
					.getIdentifier(resourceKey, "string", "veldenia.regent");
			if (identifier > 0) {
				try {
					key = UiUtils.getString(getCasa(), identifier);
				} catch (Exception ignored) {
				}
			}
		}
		return key;
	}

	/**
	 * Filters a copy of the controls, keeping their state order.
	 */
	private List<FixtureControl> getButtonLikeControls() {
		List<FixtureControl> result = new ArrayList<>();
		for (FixtureControl control : getControls()) {
			if (control.isButtonLike()) {
				result.add(control);
			}
		}
		return result;
	}

	/**
	 * Builds the JSON that loadFromJson reads back, using the same keys. Type, owner and switch
	 * scheme are stored as enum ordinals, so reordering those enums changes the meaning of saved
	 * files. Vendor, model, mode, strings and gamut are left out when null, and appearances and
	 * profiles when empty.
	 */
	private JSONObject exportJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", this.id);
			json.put("type", this.type.ordinal());
			json.put("board", this.board);
			json.put("stateLength", this.stateLength);
			json.put("stateMode", this.stateMode);
			if (this.vendor != null) {
				json.put("vendor", this.vendor);
			}
			json.put("vendorID", this.vendorId);
			if (this.model != null) {
				json.put("model", this.model);
			}
			if (this.mode != null) {
				json.put("mode", this.mode);
			}
			if (this.strings != null) {
				json.put("strings", this.strings);
			}
			json.put("time", this.time);
			// An unset load time is stamped with the current time when saving.
			json.put("loadTime", this.loadTime != 0 ? this.loadTime : System.currentTimeMillis());
			json.put("firmware", this.firmware);
			json.put("extendedFirmware", this.extendedFirmware);
			json.put("vendorFirmware", this.vendorFirmware);
			json.put("addonFirmware", this.addonFirmware);
			json.put("extendedAddonFirmware", this.extendedAddonFirmware);
			json.put("addonType", this.addonType);
			json.put("module", this.module);
			json.put("owner", this.owner.ordinal());
			// Lets loadFromJson detect a file written by an older build and zero its load time.
			json.put("loadBuildTime", UiUtils.getBuildTime(this.casa));
			List<Integer> apps = getAppearances();
			if (apps.size() > 0) {
				json.put("appearances", new JSONArray(apps));
			}
			List<Integer> profs = getProfiles();
			if (profs.size() > 0) {
				json.put("profiles", new JSONArray(profs));
			}
			json.put("hasSmartSwitch", this.hasSmartSwitch);
			json.put("hasPushButton", this.hasPushButton);
			json.put("hasRotarySwitch", this.hasRotarySwitch);
			json.put("pushButtonCount", this.pushButtonCount);
			json.put("hasPresenceSensor", this.hasPresenceSensor);
			json.put("hasModes", this.hasModes);
			json.put("hasStartupState", this.hasStartupState);
			JSONArray ctrls = new JSONArray();
			for (FixtureControl ctrl : getControls()) {
				ctrls.put(ctrl.toJson());
			}
			json.put("controls", ctrls);
			JSONArray params = new JSONArray();
			for (Parameter p : getParameters()) {
				params.put(p.toJson());
			}
			json.put("parameters", params);
			if (this.gamut != null) {
				json.put("gamut", this.gamut);
			}
			JSONArray btns = new JSONArray();
			for (ButtonConfig btn : getButtons()) {
				btns.put(btn.toJson());
			}
			json.put("buttons", btns);
			json.put("maxLux", this.maxLux);
			json.put("switchControlScheme", this.switchControlScheme.ordinal());
			return json;
		} catch (JSONException e) {
			CasaLog.error("failed to export fixture " + this, e);
			return json;
		}
	}

	/**
	 * File named <id>.device in the domain's data directory; load reads it and saveToFile writes
	 * it.
	 */
	private File deviceFile() {
		return new File(this.casa.getDomain().getDataDirectory(), this.id + ".device");
	}

	private void addDefaultButtons() {
		if (this.type == FixtureType.FixtureTypeBatterySwitch && this.buttons.size() == 0) {
			if (this.id == 1524) {
				this.buttons.add(new ButtonConfig(0, "I", this));
				this.buttons.add(new ButtonConfig(1, "II", this));
				this.buttons.add(new ButtonConfig(2, "III", this));
				this.buttons.add(new ButtonConfig(3, "IIII", this));
				return;
			}
			this.buttons.add(new ButtonConfig(0, "1", this));
			this.buttons.add(new ButtonConfig(1, "2", this));
			this.buttons.add(new ButtonConfig(2, "3", this));
			this.buttons.add(new ButtonConfig(3, "4", this));
		}
	}

	private int getDefaultStateMode() {
		return 0;
	}

	/**
	 * PNG named by the id in the data directory; loadImage reads it, setImageBytes may write it
	 * and invalidateImages deletes it.
	 */
	private File imageFile() {
		return new File(casa.getDomain().getDataDirectory(), id + ".png");
	}

	private void loadImage() {
		this.imageBytes = getCasa().getDomain().readBytes(imageFile());
	}

	/**
	 * Empties the controls and dimmers and nulls every typed reference and the enabled-controls
	 * cache, so a re-import cannot leave references to controls from the previous description.
	 */
	private void clearControls() {
		synchronized (this.controls) {
			this.controls.clear();
		}
		this.rgbControl = null;
		this.xyControl = null;
		this.verticalControl = null;
		this.whiteControl = null;
		this.temperatureControl = null;
		this.colorSourceControl = null;
		this.dimmerControl = null;
		this.enabledControlsCache = null;
		synchronized (this.dimmers) {
			this.dimmers.clear();
		}
		this.batteryControl = null;
		this.overheatControl = null;
		this.hasSensor = false;
		this.ballastFailureControl = null;
		this.luxControl = null;
		this.presenceControl = null;
		this.whiteColorBalanceControl = null;
		this.controlStateSum = 0;
	}

	/**
	 * Adds up lengths from the start of the list and stops at the first control that is not
	 * read-only. For example, read-only lengths 2 and 1 followed by a settable control give 3; a
	 * settable first control gives 0.
	 */
	private void updateControlStateLength() {
		controlStateSum = 0;

		for (FixtureControl control : getControls()) {
			if (!control.isReadOnly())
				break;

			controlStateSum += control.getLength();
		}
	}

	public int getId() {
		return this.id;
	}

	/**
	 * Status is set to Loading before reading and becomes Loaded only when the file gave a
	 * non-empty object; a missing or empty file leaves the fixture in Loading. Image bytes are
	 * read only when no decoded image exists, and decoding waits until getImage or getBitmap.
	 */
	public void load() {
		JSONObject json = getCasa().getDomain().readConfigFile(deviceFile());
		this.status = FixtureStatus.FixtureStatusLoading;
		if (json != null && json.length() > 0) {
			loadFromJson(json);
			if (this.image == null) {
				loadImage();
			}
			this.status = FixtureStatus.FixtureStatusLoaded;
		}
	}

	/**
	 * Memory copies are always dropped; the file on disk is deleted only when the domain is
	 * online, and a failed delete is just logged.
	 */
	public void invalidateImages() {
		this.image = null;
		this.imageBytes = null;
		if (getCasa().getDomain().isOffline()) {
			return;
		}
		if (imageFile().delete()) {
			return;
		}
		CasaLog.info(this + " invalidateImages: failed to delete " + imageFile());
	}

	public int getAddonFirmwareValue() {
		return this.addonFirmware;
	}

	public boolean hasBatteryFunction() {
		return (this.type != FixtureType.FixtureTypeBatterySwitch && this.type != FixtureType.FixtureTypeBatterySensor);
	}

	public boolean isDefaultOwnerSlot() {
		return getLuxLevel() == 255;
	}

	public boolean isProfileFixtureId() {
		// Ids 200001 to 200006 inclusive; getFaceplate maps them onto FaceplateType by their
		// offset from 200001.
		return this.id >= 200001 && this.id <= 200006;
	}

	public boolean isSpecialId() {
		return this.id == 300000;
	}

	public boolean isLegacyId() {
		// True for ids that fit in 16 unsigned bits.
		return this.id < 65536;
	}

	public boolean isLuminaireOrDriver() {
		return type == FixtureType.FixtureTypeLuminaire || type == FixtureType.FixtureTypeDriver;
	}

	public int getVendorFirmware() {
		return this.vendorFirmware;
	}

	public boolean isBatteryType() {
		return type == FixtureType.FixtureTypeBatterySwitch || type == FixtureType.FixtureTypeBatterySensor;
	}

	public boolean isSensorType() {
		return type == FixtureType.FixtureTypeSensor || type == FixtureType.FixtureTypeBatterySensor;
	}

	public boolean isSwitchType() {
		return type == FixtureType.FixtureTypeBatterySwitch || type == FixtureType.FixtureTypePushButton;
	}

	public long getLoadTime() {
		return this.loadTime;
	}

	public boolean isLoaded() {
		return status == FixtureStatus.FixtureStatusLoaded;
	}

	public LuxFixtureControl getLuxControl() {
		return this.luxControl;
	}

	public int getLuxLevel() {
		return this.maxLux;
	}

	public String getMode() {
		return this.mode;
	}

	public String getModel() {
		return this.model;
	}

	public OverheatControl getOverheatIndicator() {
		return this.overheatControl;
	}

	/**
	 * Returns a copy, so callers may iterate while the list is rebuilt.
	 */
	public List<Parameter> getParameters() {
		return new ArrayList<>(this.parameters);
	}

	public PresenceControl getPresenceControl() {
		return this.presenceControl;
	}

	public List<Integer> getProfiles() {
		synchronized (this.profiles) {
			return new ArrayList<>(this.profiles);
		}
	}

	public int getPushButtonCount() {
		return pushButtonCount;
	}

	public int getControlStateSum() {
		return this.controlStateSum;
	}

	public RgbControl getLightImage() {
		return this.rgbControl;
	}

	/**
	 * RGB takes precedence; the XY control, possibly null, is returned only when there is no RGB
	 * control.
	 */
	public FixtureControl getColorControl() {
		if (this.rgbControl != null) {
			return this.rgbControl;
		}
		return this.xyControl;
	}

	/**
	 * @return - a collection of {@link FixtureControl} instances which are sensors and visible in the UI
	 */
	public List<SensorFixtureControl> getSensors() {
		List<SensorFixtureControl> result = new ArrayList<>();
		for (FixtureControl value : getControls()) {
			if (value.getControlType() == FixtureControlType.FixtureControlTypeSensor) {
				SensorFixtureControl control = (SensorFixtureControl)value;
				if (control.isVisibleInUi()) {
					result.add(control);
				}
			}
		}
		return result;
	}

	public int getStateLength() {
		return this.stateLength;
	}

	/**
	 * Without a color control the result is white at the given opacity. With RGB,
	 * extended-firmware owners get the value decoded as HSV and others as packed ARGB; with only
	 * XY, the value is converted using the unit's fixture.
	 */
	public int getColor(State fixtureState, Unit unit, float opacity) {
		int mask = 0xFFFFFF;
		// Opacity 0..1 becomes an alpha byte: 0.5 gives round(127.5) = 128, so the fallback color
		// is 0x80FFFFFF.
		int intOpacity = Math.round(opacity * 0xFF) & 0xFF;
		int argb = intOpacity << 24 | mask;
		if (this.rgbControl != null) {
			int colorData = (int)this.rgbControl.packValue(fixtureState);
			if (unit.getOwner().getFirmwareGrade() == FirmwareGrade.FirmwareGradeExtended) {
				argb = this.rgbControl.toHsvColor(colorData, opacity);
			} else {
				argb = this.rgbControl.unpackArgb(colorData, opacity);
			}
		} else if (this.xyControl != null) {
			int colorData2 = (int)this.xyControl.packValue(fixtureState);
			argb = this.xyControl.toColor(colorData2, unit.getFixture(), opacity);
		}
		return argb;
	}

	/**
	 * Regular grade selects the add-on firmware; every other grade selects the extended add-on
	 * firmware.
	 */
	public int firmwareFor(FirmwareGrade firmwareGrade) {
		return firmwareGrade == FirmwareGrade.FirmwareGradeRegular ? this.addonFirmware : this.extendedAddonFirmware;
	}

	/**
	 * Searches the dimmers first, but only when there are two or more, then the button-like
	 * controls sorted by index, and returns the first whose index matches; null when none does.
	 */
	public FixtureControl findControlByIndex(int index) {
		List<FixtureControl> controlsToSearch = new ArrayList<>();
		List<FixtureControl> snapshot = getControlsSnapshot();
		if (snapshot.size() > 1) {
			controlsToSearch.addAll(snapshot);
		}
		controlsToSearch.addAll(getSortedControls());
		for (FixtureControl next : controlsToSearch) {
			if (next.getIndex() == index) {
				return next;
			}
		}
		return null;
	}

	/**
	 * Returns null for a null state. Without an XY control it still returns a copy, unlike
	 * applyRgb and applyTemperature, which then return the input itself. When present, the color
	 * source is switched to XY so the written coordinates take effect.
	 */
	public State applyXyColor(float x, float y, Unit unit, State state) {
		if (state != null) {
			State stateCopy = state.copy();
			if (this.xyControl == null) {
				return stateCopy;
			}
			this.xyControl.writeData(this.xyControl.packXy(x, y), stateCopy);
			if (this.colorSourceControl != null) {
				this.colorSourceControl.writeData(FixtureColorSource.FixtureColorSourceXYB.ordinal(), stateCopy);
			}
			return stateCopy;
		}
		return state;
	}

	/**
	 * Converts Kelvin to the control's level, writes it into a copy and, when there is a color
	 * source control, selects the temperature source. Without a temperature control or with a null
	 * state, the input comes back untouched.
	 */
	public State applyTemperature(int temperature, State state) {
		if (this.temperatureControl == null || state == null) {
			return state;
		}
		State stateCopy = state.copy();
		int writeData = this.temperatureControl.toLevel(temperature);
		this.temperatureControl.writeData(writeData, stateCopy);
		if (this.colorSourceControl != null) {
			this.colorSourceControl.writeData(FixtureColorSource.FixtureColorSourceTemperature.ordinal(), stateCopy);
		}
		return stateCopy;
	}

	/**
	 * Extended-firmware owners get the color packed as HSV, others as RGB; the color source is
	 * then set to RGB when that control exists.
	 */
	public State applyRgb(int rgb, Unit unit, State state) {
		if (state == null || this.rgbControl == null) {
			return state;
		}
		State stateCopy = state.copy();
		int writeData = unit.getOwner().getFirmwareGrade() == FirmwareGrade.FirmwareGradeExtended ? this.rgbControl.packHsv(rgb) : this.rgbControl.packRgb(rgb);
		this.rgbControl.writeData(writeData, stateCopy);
		if (this.colorSourceControl != null) {
			this.colorSourceControl.writeData(FixtureColorSource.FixtureColorSourceRGB.ordinal(), stateCopy);
		}
		return stateCopy;
	}

	/**
	 * Reads every dimmer from the input state and writes its normalized level times the factor
	 * into the copy; for example 0.8 with brightness 0.5 is written as 0.4. Other controls are
	 * copied unchanged, and a null or empty state is returned as is.
	 */
	public State scaleBrightness(State inState, float brightness) {
		if (inState == null || inState.size() == 0) {
			return inState;
		}
		State state = inState.copy();
		for (FixtureControl control : getControls()) {
			if (control.getControlType() == FixtureControlType.FixtureControlTypeDimmer) {
				float fixtureLevel = control.toNormalized((int)control.packValue(inState));
				float scaledLevel = fixtureLevel * brightness;
				control.writeData(control.fromNormalized(scaledLevel), state);
			}
		}
		return state;
	}

	public String getAddonType() {
		return addonType;
	}

	/**
	 * A copy without the values of read-only controls (readings and indicators), so a stored
	 * state holds only what can be set. A null state gives null.
	 */
	public State maskState(State state) {
		if (state == null) {
			return null;
		}
		State masked = state.copy();
		for (FixtureControl control : getControls()) {
			if (control.isReadOnly()) {
				control.writeData(0, masked);
			}
		}
		return masked;
	}

	/**
	 * Gives a debug line of "type=value" pairs joined by ", " in control order.
	 */
	public String describeState(State fixtureState) {
		StringBuilder sb = new StringBuilder(80);
		for (FixtureControl control : getControls()) {
			long value = control.packValue(fixtureState);
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(control.getType());
			sb.append("=");
			sb.append(String.valueOf(value));
		}
		return sb.toString();
	}

	/**
	 * Runs localize once more only when the first result is a different string starting with "$",
	 * so at most two lookups happen.
	 */
	String resolveString(String key) {
		String localized = localize(key);
		if (localized == key || !localized.startsWith("$")) {
			return localized;
		}
		return localize(localized);
	}

	public void setLoadTime(long time) {
		this.loadTime = time;
	}

	public void setStatus(FixtureStatus newStatus) {
		this.status = newStatus;
	}

	/**
	 * Reads a binary description. Order: version, one ignored varint, vendor, model, state length,
	 * control count and the controls, then blocks that exist only from a given version: flags (2),
	 * type (3), one ignored varint (4), push-button count and buttons (5), state mode (6), vendor
	 * id (7), max lux (8). Each block is read only when the version is high enough, so field order
	 * must match the packet exactly. Parameters are cleared and not refilled here.
	 */
	public void readFrom(DataReader reader) throws IOException {
		int stateLengthAccumulator = 0;
		int version = reader.readVarint32();
		reader.readVarint32();
		this.vendor = reader.readString();
		this.model = reader.readString();
		this.stateLength = reader.readVarint32();
		clearControls();
		int controlCount = reader.readVarint32();
		// Runs exactly controlCount times; a zero or negative count adds no controls.
		while (true) {
			int controlCount2 = controlCount - 1;
			if (controlCount <= 0) {
				break;
			}
			FixtureControl control = FixtureControl.fromPacket(getCasa(), reader);
			if (control != null) {
				// A control's offset is the summed length of the controls added before it; lengths
				// 1, 2 and 3 give offsets 0, 1 and 3. A control that fromPacket cannot build is
				// skipped and takes no space.
				control.setIndex(stateLengthAccumulator);
				stateLengthAccumulator += control.getLength();
				addControl(control);
			}
			controlCount = controlCount2;
		}
		updateControlStateLength();
		this.parameters.clear();
		if (version >= 2) {
			int flags = reader.readVarint32();
			this.hasSmartSwitch = (FixtureFlag.FixtureFlagHasSmartSwitch.getValue() & flags) != 0;
			this.hasPushButton = (FixtureFlag.FixtureFlagHasPushButton.getValue() & flags) != 0;
			this.hasPresenceSensor = (FixtureFlag.FixtureFlagHasPresenceSensor.getValue() & flags) != 0;
			this.hasRotarySwitch = (flags & FixtureFlag.FixtureFlagHasRotarySwitch.getValue()) != 0;
			// The 3-bit field minus one is the ordinal, so a field of 0 gives -1, the same value
			// loadFromJson uses when no scheme is saved.
			this.switchControlScheme = SwitchScheme.fromOrdinal(
					((flags >> FixtureFlag.FixtureFlagSwitchConfigSchemeOffset.getValue()) &
							FixtureFlag.FixtureFlagSwitchConfigSchemeMask.getValue()) - 1
			);
			if (version >= 3) {
				this.type = FixtureType.fromIndex(reader.readVarint32());
				if (version >= 4) {
					reader.readVarint32();
					if (version >= 5) {
						this.buttons.clear();
						// These four values are single bytes, unlike the varints around them.
						this.pushButtonCount = reader.readByte();
						int buttonCount = reader.readByte();
						for (int i = 0; i < buttonCount; i++) {
							this.buttons.add(ButtonConfig.importFromPacket(reader, i, this));
						}
						if (version >= 6) {
							this.stateMode = reader.readByte();
							if (version >= 7) {
								this.vendorId = reader.readByte();
								if (version >= 8) {
									this.maxLux = reader.readVarint32();
								}
							}
						}
					}
				}
			}
		} else {
			// Packets before version 2 carry no flags, so the same defaults as loadFromJson are
			// used.
			this.hasSmartSwitch = true;
			this.hasPushButton = false;
			this.hasPresenceSensor = false;
			this.hasRotarySwitch = false;
			this.switchControlScheme = SwitchScheme.SwitchSchemeUnknown;
		}
		// Packets carry no modes or startup-state flags, so both are always set to true.
		this.hasModes = true;
		this.hasStartupState = true;
		addDefaultButtons();
		// Older packets carry no state mode, so it falls back to the default of 0.
		if (version < 6) {
			this.stateMode = getDefaultStateMode();
		}
	}

	/**
	 * Replaces the description with the saved JSON. Missing keys fall back to defaults: smart
	 * switch true, modes and startup state true, max lux 1500, switch scheme ordinal -1.
	 * Parameters, buttons, appearances and profiles are always rebuilt; controls are replaced only
	 * when the saved array is non-empty, otherwise the current ones stay.
	 */
	public void loadFromJson(JSONObject json) {
		CasaLog.info("importNow " + json);
		this.id = json.optInt("id");
		this.type = FixtureType.fromIndex(json.optInt("type"));
		this.board = json.optInt("board");
		this.stateLength = json.optInt("stateLength");
		this.stateMode = json.optInt("stateMode", getDefaultStateMode());
		this.vendor = json.optString("vendor", null);
		this.vendorId = json.optInt("vendorID", 0);
		this.model = json.optString("model", null);
		this.mode = json.optString("mode", null);
		this.strings = json.optJSONObject("strings");
		this.time = json.optLong("time");
		long loadedAt = json.optLong("loadTime", -1L);
		if (loadedAt != -1) {
			this.loadTime = loadedAt;
			// A file saved by an older build keeps its load time only until this check, which
			// zeroes it; a missing loadBuildTime counts as 0, so such a file is always treated as
			// older.
			if (UiUtils.getBuildTime(this.casa) > json.optLong("loadBuildTime", 0L)) {
				this.loadTime = 0L;
			}
		}
		this.firmware = json.optInt("firmware");
		this.extendedFirmware = json.optInt("extendedFirmware");
		this.vendorFirmware = json.optInt("vendorFirmware");
		this.addonFirmware = json.optInt("addonFirmware");
		this.extendedAddonFirmware = json.optInt("extendedAddonFirmware");
		this.addonType = json.optString("addonType", null);
		this.owner = FixtureOwner.fromIndex(json.optInt("owner"));
		this.module = json.optInt("module");
		JSONArray apps = json.optJSONArray("appearances");
		synchronized (this.appearances) {
			this.appearances.clear();
		}
		if (apps != null && apps.length() > 0) {
			for (int i = 0; i < apps.length(); i++) {
				synchronized (this.appearances) {
					this.appearances.add(apps.optInt(i));
				}
			}
		}
		JSONArray profs = json.optJSONArray("profiles");
		synchronized (this.profiles) {
			this.profiles.clear();
		}
		if (profs != null && profs.length() > 0) {
			for (int i = 0; i < profs.length(); i++) {
				synchronized (this.profiles) {
					this.profiles.add(profs.optInt(i));
				}
			}
		}
		this.hasSmartSwitch = json.optBoolean("hasSmartSwitch", true);
		this.hasPushButton = json.optBoolean("hasPushButton", false);
		this.hasRotarySwitch = json.optBoolean("hasRotarySwitch", false);
		// -1 marks a missing value: it then becomes 1 when hasPushButton is set and 0 otherwise.
		int pushButtonCount = json.optInt("pushButtonCount", -1);
		if (pushButtonCount == -1) {
			pushButtonCount = this.hasPushButton ? 1 : 0;
		}
		this.pushButtonCount = pushButtonCount;
		this.hasPresenceSensor = json.optBoolean("hasPresenceSensor", false);
		this.hasModes = json.optBoolean("hasModes", true);
		this.hasStartupState = json.optBoolean("hasStartupState", true);
		this.gamut = json.optJSONArray("gamut");
		JSONArray ctrls = json.optJSONArray("controls");
		// Offsets are given the same way as in readFrom, accumulated from the lengths of the
		// controls that could be built.
		if (ctrls != null && ctrls.length() > 0) {
			clearControls();
			int stateLengthAccumulator = 0;
			for (int i = 0; i < ctrls.length(); i++) {
				FixtureControl control = FixtureControl.fromJson(getCasa(), ctrls.optJSONObject(i));
				if (control != null) {
					control.setIndex(stateLengthAccumulator);
					stateLengthAccumulator += control.getLength();
					addControl(control);
				}
			}
			updateControlStateLength();
		}
		this.parameters.clear();
		JSONArray params = json.optJSONArray("parameters");
		if (params != null && params.length() > 0) {
			for (int i = 0; i < params.length(); i++) {
				Parameter parameter = Parameter.fromJson(params.optJSONObject(i), this);
				if (parameter != null) {
					this.parameters.add(parameter);
				}
			}
		}
		this.buttons.clear();
		JSONArray btns = json.optJSONArray("buttons");
		if (btns != null && btns.length() > 0) {
			for (int i = 0; i < btns.length(); i++) {
				this.buttons.add(ButtonConfig.fromJson(btns.optJSONObject(i), i, this));
			}
		}
		addDefaultButtons();
		// Read after addDefaultButtons; 1500 applies when the key is missing.
		this.maxLux = json.optInt("maxLux", 1500);
		this.switchControlScheme = SwitchScheme.fromOrdinal(json.optInt("switchControlScheme", -1));
	}

	/**
	 * Optionally persists the bytes to the image file before keeping them in memory.
	 */
	public void setImageBytes(byte[] imageBytes, boolean writeToFile) {
		if (writeToFile) {
			getCasa().getDomain().writeBytes(imageBytes, imageFile());
		}
		this.imageBytes = imageBytes;
	}

	/**
	 * Only ever sets entries to true, so a caller can pass one array across several fixtures to
	 * collect capabilities: index 0 temperature, 1 any color control, 2 vertical. The array needs
	 * at least three entries.
	 */
	public void fillFlags(boolean[] dest) {
		if (this.getTemperatureControl() != null)
			dest[0] = true;

		if (this.getLightImage() != null || this.getXyControl() != null)
			dest[1] = true;

		if (this.getVerticalControl() != null)
			dest[2] = true;
	}

	public ColorSourceControl getColorSourceControl() {
		return this.colorSourceControl;
	}

	public int getIndex() {
		return this.stateMode;
	}

	/**
	 * Mean of the normalized levels of the brightness controls; two dimmers at 0.2 and 0.6 give
	 * 0.4. No controls gives 0.
	 */
	public float averageLevel(State fixtureState) {
		float averageLevel = 0.0f;
		float sum = 0.0f;
		for (FixtureControl control : getBrightnessControls()) {
			averageLevel += control.toNormalized((int)control.packValue(fixtureState));
			sum += 1.0f;
		}
		return sum > 0.0f ? averageLevel / sum : 0.0f;
	}

	/**
	 * Returns a preview color. When the color source is temperature, the Kelvin value is turned
	 * straight into a color, and opacity is not applied. Otherwise the color from getColor is
	 * blended towards white by a white weight, keeping its alpha.
	 */
	int applyWhiteBalance(State state, Unit unit, float opacity) {
		FixtureColorSource colorSource = null;
		if (this.colorSourceControl != null) {
			// With a color source control the stored value decides the source; without one, a
			// temperature control alone implies the temperature source.
			colorSource = FixtureColorSource.fromIndex((int)this.colorSourceControl.packValue(state));
		} else if (this.temperatureControl != null) {
			colorSource = FixtureColorSource.FixtureColorSourceTemperature;
		}
		float colorWeight = 1.0f;
		if (colorSource != null && colorSource == FixtureColorSource.FixtureColorSourceTemperature && this.temperatureControl != null) {
			int lightData = (int)this.temperatureControl.packValue(state);
			int kelvin = this.temperatureControl.fromLevel(lightData);
			return UiUtils.temperatureColor(kelvin, 1.0f);
		}
		float white;
		// With a white balance control the unit level crossfades: at 0.5 or below white weighs 1
		// and color 2 × level; above 0.5 color weighs 1 and white 2 × (1 − level). Level 0 gives
		// pure white, level 1 the pure color. With only a white control, white weighs the unit's
		// brightness and color 1.
		if (this.whiteColorBalanceControl != null) {
			float fixtureLevel = unit.getLevel();
			if (fixtureLevel <= 0.5f) {
				colorWeight = fixtureLevel * 2.0f;
				white = 1.0f;
			} else {
				white = (1.0f - fixtureLevel) * 2.0f;
			}
		} else if (this.whiteControl != null) {
			white = unit.getBrightness();
		} else {
			white = 0.0f;
		}
		int color2 = getColor(state, unit, opacity);
		// No white share means no blending, so the color from getColor is returned as is.
		if (white == 0.0f) {
			return color2;
		}
		int r = Color.red(color2);
		int g = Color.green(color2);
		int b = Color.blue(color2);
		int a = Color.alpha(color2);
		// For example, level 0.25 gives color 0.5 and white 1, so total 1.5: a red of 0 becomes 1
		// / 1.5 × 255 = 170, while 255 stays 255.
		float total = colorWeight + white;

		// blend each channel towards white by the white share
		double rcoef = (r * colorWeight / 255.0f + white) / total;
		double gcoef = (g * colorWeight / 255.0f + white) / total;
		double bcoef = (colorWeight * b / 255.0f + white) / total;

		return Color.argb(a & 0xFF, (int) Math.round(rcoef * 255.0) & 0xFF,
				(int) Math.round(gcoef * 255.0) & 0xFF, (int) Math.round(bcoef * 255.0) & 0xFF);
	}

	/**
	 * A negative relay index returns null at once; otherwise the first control with that relay
	 * index wins.
	 */
	public FixtureControl findControlByRelayIndex(int relayIndex) {
		if (relayIndex < 0) {
			return null;
		}
		for (FixtureControl control : getControls()) {
			if (control.getRelayIndex() == relayIndex) {
				return control;
			}
		}
		return null;
	}

	/**
	 * Copies under the list's lock so callers can iterate while addControl or clearControls run
	 * elsewhere.
	 */
	public List<FixtureControl> getControls() {
		synchronized (this.controls) {
			return new ArrayList<>(this.controls);
		}
	}

	public BallastFailureControl getBallastFailureIndicator() {
		return this.ballastFailureControl;
	}

	public FixtureStatus getStatus() {
		return this.status;
	}

	/**
	 * Reads the stored RGB value as a full-alpha color and writes it back into a copy in HSV
	 * packing.
	 */
	public State nextRgbState(State state) {
		if (this.rgbControl == null || state == null) {
			return state;
		}
		State stateCopy = state.copy();
		int color = this.rgbControl.unpackArgb((int)this.rgbControl.packValue(state), 1.0f);
		this.rgbControl.writeData(this.rgbControl.packHsv(color), stateCopy);
		return stateCopy;
	}

	public Parameter findParameterByTag(int tag) {
		for (Parameter parameter : getParameters()) {
			if (parameter.getTag() == tag) {
				return parameter;
			}
		}
		return null;
	}

	public Casa getCasa() {
		return this.casa;
	}

	/**
	 * Drops images, controls, appearances and profiles but leaves identity, firmware, flags,
	 * parameters and buttons as they are.
	 */
	public void reset() {
		this.image = null;
		this.imageBytes = null;
		clearControls();
		synchronized (this.appearances) {
			this.appearances.clear();
		}
		synchronized (this.profiles) {
			this.profiles.clear();
		}
	}

	/**
	 * Exports the current description to <id>.device through the domain.
	 */
	public void saveToFile() {
		getCasa().getDomain().writeJson(exportJson(), deviceFile());
	}

	/**
	 * A stored vendor id of 0 falls back to a fixed DeviceVariants code for four specific fixture
	 * ids; every other id returns the stored value, including 0.
	 */
	public int getVendorId() {
		if (vendorId == 0) {
			switch (id) {
				case 1524:
				case 3494:
				case 3495:
				case 3496:
					return DeviceVariants.Variant.Occhio.getCode();
			}
		}

		return vendorId;
	}

	public JSONObject toJson() {
		return exportJson();
	}

	public VerticalControl getVerticalControl() {
		return this.verticalControl;
	}

	public int getAddonFirmware() {
		return this.extendedAddonFirmware;
	}

	public WhiteControl getWhiteControl() {
		return this.whiteControl;
	}

	public int getExtendedFirmware() {
		return this.extendedFirmware;
	}

	public WhiteColorBalanceControl getWhiteColorBalanceControl() {
		return this.whiteColorBalanceControl;
	}

	/**
	 * Profile ids pick a faceplate by offset, so 200003 gives FaceplateType.values()[2]; all other
	 * ids get the four-push-button faceplate.
	 */
	public FaceplateType getFaceplate() {
		if (isProfileFixtureId()) {
			return FaceplateType.values()[this.id - 200001];
		}
		return FaceplateType.DolphinFaceplateFourPushButtons;
	}

	public XyControl getXyControl() {
		return this.xyControl;
	}

	/**
	 * Fills a fresh State of stateLength with each control's default value.
	 */
	public State defaultState() {
		State defaultState = new State(stateLength);
		for (FixtureControl control : getControls()) {
			control.writeData(control.getDefaultValue(), defaultState);
		}
		return defaultState;
	}

	public JSONArray getGamut() {
		return this.gamut;
	}

	public boolean hasModes() {
		return this.hasModes;
	}

	public boolean hasParameters() {
		return this.parameters.size() > 0;
	}

	public boolean hasPresenceSensor() {
		return this.hasPresenceSensor;
	}

	public boolean hasPushButton() {
		return this.hasPushButton;
	}

	/**
	 * Orders fixtures by model through UiUtils.compare; the same object is 0 and any non-Fixture
	 * sorts after, giving -1.
	 */
	@Override
	public int compareTo(Object object) {
		if (object == this) {
			return 0;
		}
		if (object instanceof Fixture) {
			return UiUtils.compare(this.model, ((Fixture)object).model);
		}
		return -1;
	}

	@Override
	public String toString() {
		return "Fixture " + this.id + ": ";
	}

	/**
	 * Decodes the bytes on first use; when no image can be decoded, a bundled drawable is returned
	 * instead: the switch picture for battery switches, the generic lamp otherwise. The fallback
	 * is decoded anew on each call and not cached.
	 */
	public Bitmap getBitmap() {
		if (this.image == null) {
			decodeImage(this.imageBytes);
		}
		if (this.image != null) {
			return this.image;
		}
		return BitmapFactory.decodeResource(UiUtils.getResources(getCasa()), this.type == FixtureType.FixtureTypeBatterySwitch ? R.drawable.switch_config : R.drawable.lamp_generic);
	}

	public int getMaxLuxFromCasa() {
		int casaMaxLux = getCasa().getDomain().getFirmware();
		if (casaMaxLux < this.firmware) {
			return this.firmware;
		}
		return casaMaxLux;
	}

	public boolean hasRotarySwitch() {
		return this.hasRotarySwitch;
	}

	boolean hasSensorValue() {
		return this.hasSensor;
	}

	public boolean hasSmartSwitch() {
		return this.hasSmartSwitch;
	}

	public boolean hasStartupState() {
		return this.hasStartupState;
	}

	/**
	 * Same lazy decode as getBitmap but with no fallback, so it returns null when there are no
	 * usable bytes.
	 */
	public Bitmap getImage() {
		if (this.image == null) {
			decodeImage(this.imageBytes);
		}
		return this.image;
	}

	public byte[] getImageBytes() {
		return this.imageBytes;
	}

	/**
	 * Until the fixture is Loaded any state, even null, passes through. Once Loaded, a null or
	 * too-short state is replaced by an off state; with stateLength 8 a 5-long state is replaced,
	 * an 8-long one kept.
	 */
	public State ensureState(State state) {
		return this.status != FixtureStatus.FixtureStatusLoaded || (state != null && state.size() >= this.stateLength) ? state : createOffState();
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Like defaultState, except every dimmer is written as 0.
	 */
	public State createOffState() {
		State offState = new State(stateLength);
		for (FixtureControl control : getControls()) {
			int offData;
			if (control.getControlType() == FixtureControlType.FixtureControlTypeDimmer) {
				offData = 0;
			} else {
				offData = control.getDefaultValue();
			}
			control.writeData(offData, offState);
		}
		return offState;
	}

	/**
	 * Both Xpress schemes count as push-button schemes too, so isXpressScheme implies this.
	 */
	public boolean isPushButtonScheme() {
		switch (this.switchControlScheme) {
			case SwitchSchemeXpress:
			case SwitchSchemeXpressWithOff:
			case SwitchSchemePushButton:
				return true;
			default:
				return false;
		}
	}

	public boolean isXpressScheme() {
		switch (this.switchControlScheme) {
			case SwitchSchemeXpress:
			case SwitchSchemeXpressWithOff:
				return true;
			default:
				return false;
		}
	}

	public List<Integer> getAppearances() {
		synchronized (this.appearances) {
			return new ArrayList<>(this.appearances);
		}
	}

	/**
	 * Computed once from the button-like controls that are switchable and then returned as the
	 * same shared list until clearControls drops it.
	 */
	List<FixtureControl> getEnabledControls() {
		List<FixtureControl> enabledControls = this.enabledControlsCache;
		if (enabledControls != null) {
			return enabledControls;
		}
		List<FixtureControl> result = new ArrayList<>();
		for (FixtureControl control : getButtonLikeControls()) {
			if (control.isSwitchable()) {
				result.add(control);
			}
		}
		enabledControlsCache = result;
		return result;
	}

	public TemperatureControl getTemperatureControl() {
		return this.temperatureControl;
	}

	public BatteryControl getBatteryControl() {
		return this.batteryControl;
	}

	public DimmerControl getDimmerControl() {
		return this.dimmerControl;
	}

	public long getTime() {
		return this.time;
	}

	public List<ButtonConfig> getButtons() {
		return new ArrayList<>(this.buttons);
	}

	/**
	 * Returns a copy of the dimmer list, not of all controls.
	 */
	public List<FixtureControl> getControlsSnapshot() {
		synchronized (this.dimmers) {
			return new ArrayList<>(this.dimmers);
		}
	}

	public FixtureType getType() {
		return this.type;
	}

	public boolean hasAppearances() {
		boolean result;
		synchronized (this.appearances) {
			result = this.appearances.size() > 0;
		}
		return result;
	}

	/**
	 * Dimmers when the fixture has any, otherwise the enabled switchable controls.
	 */
	List<FixtureControl> getBrightnessControls() {
		List<FixtureControl> controls = getControlsSnapshot();
		return controls.size() > 0 ? controls : getEnabledControls();
	}

	public void clearImage() {
		this.image = null;
	}

	public boolean hasProfiles() {
		boolean result;
		synchronized (this.profiles) {
			result = this.profiles.size() > 0;
		}
		return result;
	}

	/**
	 * Button-like controls ordered by FixtureControlIndexComparator; a new list on each call.
	 */
	public List<FixtureControl> getSortedControls() {
		List<FixtureControl> result = getButtonLikeControls();
		Collections.sort(result, new FixtureControlIndexComparator(this));
		return result;
	}

	public String getVendor() {
		return this.vendor;
	}

}
