/*
 * Builds and drives a settings page for one unit, showing each section only when the page mode and
 * the unit's fixture support it. init must run before the view is set up: it stores the unit,
 * keeps at most four modes, creates the children list and registers the page with the owner
 * network, whose events then arrive through the onDevice, onUnit, onNetwork and
 * onParameterValueChanged callbacks. onSetup rebuilds the layout and records action rows in the
 * paired rowIds and rowViews arrays for refreshRows. One onClick handler dispatches all clicks,
 * including popup menu choices, and either edits switch, parameter, mode and icon settings or
 * opens sub-pages.
 */
package veldenia.ambi.pages;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import veldenia.ambi.connection.GatewayInfo;
import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.gateway.bluetooth.InputType;
import veldenia.ambi.gateway.bluetooth.UpdateProcess;
import veldenia.ambi.model.AccessRole;
import veldenia.ambi.model.ActionTarget;
import veldenia.ambi.model.BatteryControl;
import veldenia.ambi.model.Beacon;
import veldenia.ambi.model.ButtonAction;
import veldenia.ambi.model.ButtonAssignment;
import veldenia.ambi.model.ButtonConfig;
import veldenia.ambi.model.Cell;
import veldenia.ambi.model.CellType;
import veldenia.ambi.model.ControlAction;
import veldenia.ambi.model.ControlImage;
import veldenia.ambi.model.ControlSettings;
import veldenia.ambi.model.DeviceUnit;
import veldenia.ambi.model.FirmwareGrade;
import veldenia.ambi.model.FirmwareProtocol;
import veldenia.ambi.model.Fixture;
import veldenia.ambi.model.FixtureControl;
import veldenia.ambi.model.FixtureType;
import veldenia.ambi.model.ManualControlBehaviour;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.ParamValue;
import veldenia.ambi.model.Parameter;
import veldenia.ambi.model.ParameterDirection;
import veldenia.ambi.model.ParameterOption;
import veldenia.ambi.model.ParameterValueType;
import veldenia.ambi.model.Scene;
import veldenia.ambi.model.Scene2;
import veldenia.ambi.model.SceneMember;
import veldenia.ambi.model.SensorFixtureControl;
import veldenia.ambi.model.SwitchConfig;
import veldenia.ambi.model.Unit;
import veldenia.ambi.model.UnitElementTarget;
import veldenia.ambi.model.UnitStartupMode;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Serves as its own click, long-click, editor-action and text-change listener, so every row, menu
 * item and the name field report back into the handlers below. As a TreeNode it only forwards
 * isExpanded to the slider and sensor views it keeps in children.
 */
public class UnitPage extends PopupFragment implements View.OnClickListener, View.OnLongClickListener, TextView.OnEditorActionListener, Refreshable, TextWatcher, TreeNode {
    /**
     * Unit the page shows. It is set by init, and init runs again with a new object when
     * onNetworkSynced finds a different instance for the same device id.
     */
    Unit unit;
    /**
     * At most the first four modes of the unit, as trimmed in init; onSetup makes one tappable
     * label per entry.
     */
    List<Scene> modes;
    /**
     * Taken from the activity each time createChildView builds a new view.
     */
    BluetoothConnector connector;
    /**
     * Chooses which sections onSetup shows. For example, luminaire mode shows the startup,
     * min/max, gain and modes rows, switch mode shows the switch buttons and large icon, and
     * sensor mode shows the presence and daylight rows.
     */
    private UnitPageMode mode = UnitPageMode.UnitPageModeLuminaire;
    private EditText nameEdit;
    private TextView vendorLabel;
    private TextView vendorValue;
    /**
     * Whether the vendor row currently shows the serial number. Each click on the vendor row flips
     * it, and onSetup resets it to false.
     */
    private Boolean serialShown;
    private ImageView iconView;
    private ImageView largeIconView;
    private TextView iconPlaceholder;
    private TextView modelView;
    /**
     * When true, refreshDetails shows the device id and type instead of the fixture model;
     * clicking the identity row toggles it.
     */
    private boolean identityMode;
    /**
     * Set only when onSetup shows the daylight row; refreshDaylightInfo skips the update while it
     * is null.
     */
    private TextView daylightSubtitle;
    /**
     * Mode label whose long-press menu is open. onClick uses it to route the edit and clear items,
     * and onDestroyView drops it.
     */
    private TextView editingMode;
    /**
     * Parameters listed on the page, refilled by onSetup; onParameterValueChanged searches it by
     * tag.
     */
    private final List<Parameter> parameters = new ArrayList<Parameter>();
    /**
     * Input passed to init that onSetup opens once, after all views exist, and then clears.
     */
    private InputType pendingInput;
    /**
     * Set when removeFromNavigation is called while the page is not on top; updateNavigation then
     * forces a rebuild of the action bar.
     */
    private boolean needsRefresh;
    /**
     * Set once the name field changes. onEditorAction writes the name only when it is true, so a
     * focus change without typing does not rename the unit.
     */
    private boolean textEdited;
    /**
     * File created for a camera capture. onActivityResult passes it to the decoder and deletes it
     * once a bitmap was obtained.
     */
    private File photoFile;
    /**
     * Slider and sensor control views built by onSetup; isExpanded queries them and onDestroy
     * clears them. The list is created in init, so init must precede setup.
     */
    private ArrayList<TreeNode> children;
    /**
     * Set by onNetworkChanged and consumed by the next onNetworkSynced for the same network.
     */
    private boolean modelChanged;
    /**
     * Switch button whose action menu is open. The next menu click in onClick consumes and
     * deselects it, and onResume restores its selected look.
     */
    private ButtonConfig selectedButton;
    /**
     * Non-null only while the behaviour menu is open; the next click is then read as a behaviour
     * choice.
     */
    private ActionMenuFragment popupMenu;
    /**
     * Pairs of action-row views: each even slot holds the row's text view and the following odd
     * slot its clickable layout. The pairs used are update 0/1, beacon 2/3, unpair 4/5, replace
     * 10/11, state 12/13 and details 14/15. updateRow skips any pair that is still null.
     */
    private final View rowViews[] = new View[16];
    /**
     * Resource ids matching rowViews slot by slot, filled by onSetup and used by setRowVisible to
     * look up rows lazily.
     */
    private final int rowIds[] = new int[16];
    /**
     * Kept so onSetup can remove the previous layout listener before adding a new one, instead of
     * stacking one listener per rebuild.
     */
    private View.OnLayoutChangeListener modesLayoutListener;

    /**
     * Shows the unit's battery level in an icon, a row layout, or both; either target may be null.
     * The raw value from the fixture's battery control becomes a 0 to 1 level, which maps to four
     * icons at the thresholds 0.75, 0.5 and 0.25. For example, a level of 0.6 picks the high icon
     * and writes "60%" into child 1 of the layout. A missing control or a raw value of 0 or less
     * hides the icon and empties the row.
     */
    public static void updateBatteryView(Casa casa, Unit unit, final ImageView icon, final LinearLayout layout) {
        final BatteryControl ctrl = unit.getFixture().getBatteryControl();
        // Without a battery control the value stays 0, which selects the empty branch below.
        final int battery = ctrl != null ? (int) ctrl.packValue(unit.getState()) : 0;
        if (ctrl != null && battery > 0) {
            int resId;
            final float level = ctrl.getLevelFromValue(battery);
            if (level >= 0.75f) {
                resId = R.drawable.icon_battery_full;
            } else if (level >= 0.5f) {
                resId = R.drawable.icon_battery_high;
            } else if (level >= 0.25f) {
                resId = R.drawable.icon_battery_medium;
            } else {
                resId = R.drawable.icon_battery_low;
            }

            if (icon != null) {
                icon.setImageResource(resId);

                // Only the low icon gets the warning tint.
                if (resId == R.drawable.icon_battery_low) {
                    icon.setColorFilter(UiUtils.warningFilter);
                }
            }

            if (layout != null) {
                // The row shows the same icon as an end compound drawable of child 1, with the
                // warning filter only at the low level.
                final Drawable battery2 = UiUtils.getDrawable((androidx.appcompat.app.AppCompatActivity) casa, resId);
                TextView text = (TextView) layout.getChildAt(1);
                text.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, battery2, null);

                battery2.setColorFilter(resId == R.drawable.icon_battery_low ? UiUtils.warningFilter : null);
                text = (TextView) layout.getChildAt(1);
                text.setText(String.format(Locale.US, "%d%%", Math.round(level * 100f)));
            }
        } else {
            if (icon != null) {
                icon.setVisibility(View.INVISIBLE);
            }

            if (layout != null) {
                // The empty branch clears the drawables and the text on child 1.
                TextView text = (TextView) layout.getChildAt(1);
                text.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);

                text = (TextView) layout.getChildAt(1);
                text.setText("");
            }
        }
    }

    /**
     * Unpairing is offered only when the unit has a gateway entry that reports busy and carries
     * network info. onSetup, onDeviceFound and unpair all use this same test.
     */
    private boolean canUnpair() {
        final GatewayInfo info = unit.getDevice();
        final Network2 net = info != null ? info.getNetworkInfo() : null;
        return info != null && info.isBusy() && net != null;
    }

    /**
     * The firmware row appears when the unit's gateway is active or remote; startFirmwareUpdate
     * then picks the update process from the same two flags.
     */
    private boolean hasFirmwareUpdate() {
        final GatewayInfo info = unit.getDevice();
        return info != null && (info.isActive() || info.isRemote());
    }

    /**
     * Opens a single-select unit grid over the owner network's root cell, so the user can choose
     * the unit a switch button controls. The selection adapter receives the chosen unit together
     * with the button config, and SwitchTargetFilter is set as the grid's callbacks. If the button
     * already targets a unit, that unit is preselected; other target types are ignored. Nothing
     * happens when the UI has no current page or the page cannot be created.
     */
    private void pickUnitForSwitch(final List<ActionTarget> selection, final ButtonConfig btnConfig) {
        if (getCasa().getUi().getCurrentPage() != null) {
            final UnitGridPage page = (UnitGridPage) PopupFragment.create(
                    getCasa(), UnitGridPage.class.getName(), getParentPopup(), null, null);

            if (page != null) {
                page.setViewModeValue(UnitViewMode.UnitViewModeSelectSingle);
                page.setNetworkSite(unit.getOwner(), null, unit.getOwner().getRootCell());
                page.setParentPage(new UnitSelectionAdapter(this, btnConfig));
                page.setCallbacks(new SwitchTargetFilter());

                if (selection.size() > 0) {
                    final ActionTarget current = selection.get(0);
                    if (current instanceof Unit) {
                        page.setSelectedUnit((Unit) current);
                    }
                }

                getCasa().getUi().showFragment(page, "UnitGridPageForSWitch", true, true);
            }
        }
    }

    /**
     * Enables or greys out one action row. A row is enabled when the unit exists; the replace row
     * also needs an addressed unit, and the state row an online unit. Enabled rows get this page
     * as click listener and black text. Disabled rows lose the listener and get the disabled color
     * plus a tinted copy of their start drawable. The method does nothing if either view is null,
     * which is how rows never looked up are skipped.
     */
    private void updateRow(TextView text, LinearLayout layout) {
        if (text != null && layout != null) {
            getCasa().getUi().tintView(text, true);
            boolean enabled = false;
            final Drawable[] drawables = text.getCompoundDrawablesRelative();
            final Drawable arrow = drawables[0];

            if (unit != null) {
                enabled = true;
            }

            switch (layout.getId()) {
                case R.id.lamp_replace_button_view:
                    enabled = enabled && unit.isAddressed();
                    break;

                case R.id.lamp_state_button_view:
                    enabled = enabled && unit.isOnline();
                    break;

                default:
                    break;
            }

            if (enabled) {
                layout.setOnClickListener(this);
                text.setTextColor(UiUtils.getResources(getCasa()).getColor(R.color.black));

                if (arrow != null) {
                    getCasa().getUi().tintView(text, false);
                }
            } else {
                layout.setOnClickListener(null);
                text.setTextColor(UiUtils.getResources(getCasa()).getColor(R.color.buttondisabled));

                if (arrow != null) {
                    // mutate gives this drawable its own state, so the tint does not spread to
                    // other views sharing the same resource.
                    final Drawable arrow1 = arrow.mutate();
                    arrow1.setColorFilter(UiUtils.tintFilter);
                    text.setCompoundDrawablesRelativeWithIntrinsicBounds(arrow1, drawables[1], drawables[2], drawables[3]);
                }
            }
        }
    }

    /**
     * Walks rowViews in text/layout pairs (slots 0 and 1, then 2 and 3, and so on), re-evaluating
     * each row's enabled state after unit changes.
     */
    private void refreshRows() {
        for (int n = 0; n < rowViews.length; n += 2) {
            updateRow((TextView) rowViews[n], (LinearLayout) rowViews[n + 1]);
        }
    }

    /**
     * The behaviour rows, and the presence sensor config, are available only when the unit's owner
     * network is site-bound.
     */
    private boolean supportsBehaviour() {
        final Network2 n = unit != null ? unit.getOwner() : null;
        return (n != null && n.isSiteBound());
    }

    /**
     * Opens the sub-page matching the input that launched this page, first checking that the
     * fixture really has that input. It is called once, from the end of onSetup, because the
     * switch button case needs the button views already built.
     */
    private void handleInput(final InputType input) {
        switch (input) {
            case InputTypeSmartSwitch:
                if (unit.getFixture().hasSmartSwitch()) {
                    openSmartSwitch();
                }
                break;

            case InputTypePushButton0:
            case InputTypePushButton1:
            case InputTypePushButton2:
            case InputTypePushButton3: {
                // The index is the distance in declaration order from InputTypePushButton0, so the
                // four push-button constants must be consecutive; the third constant, for example,
                // yields 2. Indexes beyond the fixture's push-button count are ignored.
                final int index = input.ordinal() - InputType.InputTypePushButton0.ordinal();
                if (index < unit.getFixture().getPushButtonCount()) {
                    openPushButton(index);
                }
                break;
            }

            case InputTypePushRotarySwitch:
                if (unit.getFixture().hasRotarySwitch()) {
                    openRotarySwitch();
                }
                break;

            case InputTypeButton0:
            case InputTypeButton1:
            case InputTypeButton2:
            case InputTypeButton3: {
                // Switch buttons are found by the ButtonConfig tag that createSwitchButton put on
                // their container. The click is replayed through onClick, so the same action menu
                // appears as for a tap.
                final int index = input.ordinal() - InputType.InputTypeButton0.ordinal();
                final List<ButtonConfig> buttons = unit.getChannels();
                if (index < buttons.size()) {
                    final ButtonConfig btnConfig = buttons.get(index);
                    final View page = getView();
                    final LinearLayout buttonView = page != null ? (LinearLayout) page.findViewWithTag(btnConfig) : null;
                    if (buttonView != null) {
                        onClick(buttonView);
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    private void openPresenceSensor() {
        final PresenceSensorPage page = (PresenceSensorPage) getCasa().getUi().showPage("PresenceSensorPage", PresenceSensorPage.class, true, true, getParentPopup(), null, null);
        page.setUnit(unit);
    }

    /**
     * Fixtures with the default owner slot have no daylight page, and onSetup likewise leaves that
     * row without a click listener.
     */
    private void openDaylightSensor() {
        if (!unit.getFixture().isDefaultOwnerSlot()) {
            final DaylightSensorPage page = (DaylightSensorPage) getCasa().getUi().showPage("DaylightSensorPage", DaylightSensorPage.class, true, true, getParentPopup(), null, null);
            page.setUnit(unit);
        }
    }

    /**
     * Opens the sensor list with the currently linked unit preselected, if there is one;
     * SelectionResultListener receives the chosen units.
     */
    private void openLinkedUnits() {
        final SensorListPage page = (SensorListPage) getCasa().getUi().showPage("SensorListPage", SensorListPage.class, true, true, getParentPopup(), null, null);
        final List<Unit> selection = new ArrayList<Unit>();

        final Unit other = unit.getLinkedUnit();
        if (other != null) {
            selection.add(other);
        }

        page.configure(selection, 1, new SelectionResultListener(this), null);
    }

    private void openSmartSwitch() {
        final SmartSwitchPage page = (SmartSwitchPage) getCasa().getUi().showPage("SmartSwitchPage", SmartSwitchPage.class, true, true, getParentPopup(), null, null);
        page.showSmartSwitch(unit);
    }

    private void openRotarySwitch() {
        final RotarySwitchPage page = (RotarySwitchPage) getCasa().getUi().showPage("RotarySwitchPage", RotarySwitchPage.class, true, true, getParentPopup(), null, null);
        page.addRotarySwitch(unit);
    }

    /**
     * Index 4 is routed to the rotary switch page; other indexes open the push-button page for
     * that button.
     */
    private void openPushButton(final int index) {
        if (index == 4) {
            openRotarySwitch();
        } else {
            final PushButtonPage page = (PushButtonPage) getCasa().getUi().showPage("PushButtonPage", PushButtonPage.class, true, true, getParentPopup(), null, null);
            page.addPushButton(unit, index);
        }
    }

    private void openStartupState() {
        final StartupStatePage page = (StartupStatePage) getCasa().getUi().showPage("StartupStatePage", StartupStatePage.class, true, true, getParentPopup(), null, null);
        page.setStartupState(unit);
    }

    /**
     * Shows the manual control behaviour and timeout. When the unit keeps the default behaviour,
     * the network-wide setting from the owner's control settings is shown at 0.3 alpha, falling
     * back to the default if there are no settings. A timeout of 0 minutes is dimmed the same way.
     * The label comes from ControlOptionsPage.behaviourLabelIds by behaviour ordinal, so that
     * array needs an entry for each behaviour.
     */
    final void refreshBehaviour() {
        final View view = getView();
        if (view == null) {
            return;
        }

        final ManualControlBehaviour override = unit.getBehaviour();
        final TextView behaviour = (TextView) view.findViewById(R.id.lamp_behaviour_info);

        ManualControlBehaviour actual;
        if (override == ManualControlBehaviour.ManualControlBehaviourDefault) {
            behaviour.setAlpha(0.3f);
            final Network2 network2 = unit.getOwner();
            final ControlSettings settings = network2.getOrCreateSettings().getControl();
            actual = settings != null ? settings.getBehaviour() : ManualControlBehaviour.ManualControlBehaviourDefault;
        } else {
            actual = override;
            behaviour.setAlpha(1f);
        }

        final TextView timeout = (TextView) view.findViewById(R.id.lamp_timeout_info);
        behaviour.setText(ControlOptionsPage.behaviourLabelIds[actual.ordinal()]);
        final int minutes = unit.getTimeout();
        timeout.setAlpha(minutes != 0 ? 1f : 0.3f);
        timeout.setText(UiUtils.formatTimeout(minutes, UiUtils.getText(getCasa(), R.string.network_control_manualControlBehaviour0)));
    }

    /**
     * Each footer describes the stored toggle flag: the off text when toggling is disabled, the on
     * text otherwise.
     */
    private void updateSwitchToggleFooter(final View switchToggleRow) {
        final TextView footer = (TextView) switchToggleRow.findViewById(R.id.switch_toggle_footer);
        footer.setText(unit.getSwitchConfig().isToggleDisabled() ? R.string.switch_toggle_off_footer : R.string.switch_toggle_on_footer);
    }

    private void updatePushToggleFooter(final View row) {
        final TextView footer = (TextView) row.findViewById(R.id.pushbutton_toggle_footer);
        footer.setText(unit.isPushButtonToggleDisabled() ? R.string.switch_toggle_off_footer : R.string.switch_toggle_on_footer);
    }

    /**
     * Writes enabled or disabled into child 1 of the beacon row layout in slot 3, so it does
     * nothing until onSetup has stored that row.
     */
    private void refreshBeaconState() {
        if (unit != null) {
            final LinearLayout layout = (LinearLayout) rowViews[3];
            if (layout != null) {
                final TextView text = (TextView) layout.getChildAt(1);
                if (text != null) {
                    final Beacon beacon = unit.getBeacon();
                    text.setText((beacon != null && beacon.isEnabled()) ? R.string.btn_enabled : R.string.btn_disabled);
                }
            }
        }
    }

    private void refreshDaylightInfo() {
        if (unit != null && daylightSubtitle != null) {
            daylightSubtitle.setText(unit.getLevelText());
        }
    }

    /**
     * Profile fixtures and fixture id 300000 are configured through the NFC page, which is told
     * whether the id is 300000; all other fixtures open the nearby devices page.
     */
    final void openNearbyDevices() {
        if (!unit.getFixture().isProfileFixtureId() && unit.getFixture().getId() != 300000) {
            final NearbyDevicesPage page = (NearbyDevicesPage) getCasa().getUi().showPage("NearbyDevicesPage", NearbyDevicesPage.class, true, true, getParentPopup(), null, null);
            page.setController(unit);
        } else {
            getCasa().getUi().showNfcPage(unit.getOwner(), unit, getParentPopup(), unit.getFixture().getId() == 300000);
        }
    }

    /**
     * PageReloadClickListener handles the OK choice of this confirmation; cancel does nothing.
     */
    private void confirmUnpair() {
        UiUtils.showConfirmDialog(getCasa(), "startUnpair", R.string.msg_unpairLampNow, R.string.btn_ok, new PageReloadClickListener(this), R.string.btn_cancel, null);
    }

    /**
     * Starts a firmware update for the unit's gateway. If the UI takes over with a network upgrade
     * for the current protocol, nothing more happens. Otherwise a remote gateway gets an
     * UpdateProcess with the fourth argument false and an active local gateway gets one with true.
     * Any other gateway gets none, and then no page opens.
     */
    private void startFirmwareUpdate(final GatewayInfo gatewayInfo) {
        final Casa activity = getCasa();
        final Network2 network = gatewayInfo.getNetworkInfo();
        if (activity.getUi().showNetworkUpgrade(network, this, new View(activity), FirmwareProtocol.getCurrentValue())) {
            return;
        }

        final boolean isRemote = gatewayInfo.isRemote();
        final UpdateProcess process;
        if (isRemote) {
            process = new UpdateProcess(gatewayInfo, null, gatewayInfo.getCompatibility(), false, false);
        } else {
            process = gatewayInfo.isActive() ? new UpdateProcess(gatewayInfo, null, gatewayInfo.getCompatibility(), true, false) : null;
        }

        if (process != null) {
            final UpdatePage page = (UpdatePage) activity.getUi().showPage("UpdatePage", UpdatePage.class, true, true, getParentPopup(), null, null);
            page.setGateway(process);
        }
    }

    /**
     * Opens the device screen for the mode stored in the label's tag; DeviceUpdateCallback
     * receives the mode and the label to update afterwards.
     */
    private void editMode(final TextView text) {
        final Scene mode = (Scene) text.getTag();
        getCasa().getUi().openDevice(mode, false, new DeviceUpdateCallback(this, mode, text));
    }

    /**
     * These four helpers show or hide the update row (slots 0/1) and the unpair row (slots 4/5) as
     * gateways come and go.
     */
    private void showUnpairRow() {
        setRowVisible(R.id.lamp_unpair, true, 4);
    }

    private void hideUpdateRow() {
        setRowVisible(R.id.lamp_update, false, 0);
    }

    private void showUpdateRow() {
        setRowVisible(R.id.lamp_update, true, 0);
    }

    private void hideUnpairRow() {
        setRowVisible(R.id.lamp_unpair, false, 4);
    }

    /**
     * Toggles a row container. When showing it, the method fetches the row's text and layout views
     * by the ids in rowIds on first use, then refreshes the row's enabled state. It does nothing
     * before the view exists. The lazy lookup lets onDeviceFound reveal rows that onSetup hid and
     * never stored.
     */
    private void setRowVisible(final int rowId, final boolean visible, final int index) {
        final View view = getView();
        if (view == null) {
            return;
        }

        view.findViewById(rowId).setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            // Look up the row views once.
            if (rowViews[index] == null) {
                rowViews[index + 1] = view.findViewById(rowIds[index + 1]);
                rowViews[index] = view.findViewById(rowIds[index]);
            }

            updateRow((TextView) rowViews[index], (LinearLayout) rowViews[index + 1]);
        }
    }

    final void showUnpairFailed() {
        Toast.makeText(getCasa(), R.string.msg_unpairFailedNotNearby, Toast.LENGTH_SHORT).show();
    }

    /**
     * Re-checks the unpair condition at call time; if the gateway no longer qualifies, a short
     * toast appears instead of the dialog.
     */
    final void unpair() {
        if (canUnpair()) {
            confirmUnpair();
        } else {
            showUnpairFailed();
        }
    }

    /**
     * Called for any clicked view tagged with a Scene, that is, the mode labels.
     */
    private void activateModeTag(final Scene mode) {
        mode.pushState();
    }

    /**
     * Cycle modes are drawn at full opacity in the highlight color, all other modes at 0.33 alpha
     * in black.
     */
    void styleModeTag(final TextView modeName) {
        final Scene mode = (Scene) modeName.getTag();
        modeName.setAlpha(mode.isCycle() ? 1f : 0.33f);
        modeName.setTextColor(UiUtils.getResources(getCasa()).getColor(mode.isCycle() ? R.color.secondaryhighlight : R.color.black));
    }

    /**
     * Clearing resets a cycle mode to the fixture's default state and takes it out of the cycle.
     * The mode at position 0, and modes not in the cycle, are left alone.
     */
    private void toggleModeTag(final TextView modeName) {
        final Scene mode = (Scene) modeName.getTag();
        if (mode.isCycle() && mode.position() > 0) {
            mode.setState(mode.getUnit().getFixture().defaultState());
            mode.setCycle(false);
            styleModeTag(modeName);
        }
    }

    /**
     * Stores the new value on the unit and re-reads it into the matching list row.
     */
    void setParameterValue(final Parameter parameter, final String value) {
        if (parameter != null) {
            unit.setParameter(value, parameter);
            showParameter(null, parameter);
        }
    }

    private String parameterText(final Parameter param) {
        return param.withUnit(unit.getParameterValue(param));
    }

    /**
     * With a null label, the row tagged with the parameter is looked up and the method calls
     * itself with that row's value view; missing views end it quietly. The text is the unit's
     * value with its unit. Option parameters show the matching option's label. Scene or group
     * parameters parse the text to an id and show that object's name, or a select prompt when no
     * object is found.
     */
    private void showParameter(TextView label, final Parameter param) {
        if (label == null) {
            final View page = getView();
            if (page == null) {
                return;
            }

            final View item = page.findViewWithTag(param);
            if (item == null) {
                return;
            }

            label = (TextView) item.findViewById(R.id.parameter_item_value);
            if (label == null) {
                return;
            }

            showParameter(label, param);
        } else {
            String text = parameterText(param);
            if (param.getOptions().size() > 0) {
                final ParameterOption option = param.findOption(text);
                if (option != null) {
                    text = option.getLabel();
                }
            }

            final boolean isScene = (param.getValueType() == ParameterValueType.ParameterValueTypeScene);
            final boolean isGroup = (param.getValueType() == ParameterValueType.ParameterValueTypeGroup);

            if (isScene || isGroup) {
                final int objectId = UiUtils.parseIntOrDefault(text, 10);
                final ActionTarget obj = isScene ? unit.getOwner().findSceneById(objectId) : unit.getOwner().findCellById(objectId);

                if (obj != null) {
                    text = obj.name();
                } else {
                    text = UiUtils.getText(getCasa(), isScene ? R.string.select_scene : R.string.select_group);
                }
            }

            label.setText(param.withUnit(text));
        }
    }

    /**
     * Stores the bitmap as a new image link of the owner network, saves it, assigns it to the unit
     * and redraws the icon.
     */
    private void setIcon(final Bitmap icon) {
        final ControlImage link = unit.getOwner().createLink();
        link.setBitmap(icon);
        unit.getOwner().saveImage(link, true);
        unit.setImage(link);
        refreshIcon();
    }

    /**
     * The request code is the menu item's string id, which onActivityResult hands to the decoder
     * to tell gallery and camera results apart.
     */
    private void pickGalleryImage() {
        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, R.string.lamp_useGallery);
    }

    /**
     * The photo file is created before launching, so onActivityResult can read it and then delete
     * it.
     */
    private void takePhoto() {
        final Intent cameraIntent = new Intent();
        photoFile = UiUtils.createPhotoFile(getCasa(), cameraIntent);
        startActivityForResult(cameraIntent, R.string.lamp_useCamera);
    }

    /**
     * Removes both the custom image and any appearance override.
     */
    private void clearIcon() {
        unit.setImage(null);
        unit.setOverride(null);
        refreshIcon();
    }

    /**
     * Inflates one switch button row. The ButtonConfig tag on its container is what refreshButton,
     * handleInput and onClick use to find and identify it.
     */
    private View createSwitchButton(final ButtonConfig btnConfig) {
        final View view = getCasa().getLayoutInflater().inflate(R.layout.switch_button, null);
        final LinearLayout container = (LinearLayout) view.findViewById(R.id.scene_container);
        final TextView title = (TextView) view.findViewById(R.id.scene_container_title);
        final TextView detail = (TextView) view.findViewById(R.id.scene_container_detail);
        ((TextView) view.findViewById(R.id.scene_container_number)).setText(btnConfig.getName());
        container.setTag(btnConfig);
        container.setOnClickListener(this);
        refreshButtonLabel(btnConfig, title, detail);
        return view;
    }

    /**
     * Updates the labels of a switch button already on screen, found by its ButtonConfig tag.
     */
    void refreshButton(final ButtonConfig btnConfig) {
        final View page = getView();
        if (page != null) {
            final LinearLayout container = (LinearLayout) page.findViewWithTag(btnConfig);
            if (container != null) {
                refreshButtonLabel(btnConfig, (TextView) container.findViewById(R.id.scene_container_title),
                        (TextView) container.findViewById(R.id.scene_container_detail));
            }
        }
    }

    /**
     * Only an existing assignment is cleared; no assignment is created for a button that had none.
     */
    private void clearButtonAction(final ButtonConfig btnConfig) {
        final ButtonAssignment assignment = unit.getSwitchConfig().findButton(btnConfig.getIndex(), false);
        if (assignment != null) {
            assignment.setTarget(null, ButtonAction.ButtonActionNone);
        }
        refreshButton(btnConfig);
    }

    /**
     * Appends a check mark to the item of the action currently assigned; for example, the group
     * item gets a trailing ✓ when the button controls a group.
     */
    private void addActionItem(final ActionMenuFragment popup, final int textId, final ButtonAssignment assignment, final ButtonAction action) {
        // Mark the currently assigned action.
        popup.addTitledItem(textId, UiUtils.getText(getCasa(), textId)
                + (assignment != null && assignment.getAction() == action ? " \u2713" : ""), this);
    }

    /**
     * Long-press menu for a mode label, offered only to network managers. Edit appears while the
     * unit is online, and Clear for modes after position 0. The chosen item returns through
     * onClick, which routes it by editingMode.
     */
    private void showModeMenu(final TextView mode) {
        if (!unit.getOwner().isManager()) {
            return;
        }

        editingMode = mode;
        final ActionMenuFragment popup = ActionMenuFragment.newInstance(getCasa());
        if (unit.isOnline()) {
            popup.addItem(R.string.btn_edit, this);
        }

        final Scene modeInfo = (Scene) editingMode.getTag();
        if (modeInfo.position() > 0) {
            popup.addItem(R.string.btn_clearMode, this);
        }

        popup.showMenu(this, "UnitMode", mode);
    }

    /**
     * Loads bitmap image with the currently used icon.
     */
    private void refreshIcon() {
        // iconView exists only after onSetup has shown the details section.
        if (iconView == null) {
            return;
        }

        // A custom bitmap replaces the text placeholder; without one the placeholder is shown.
        // Both visibility and alpha are set, so each view is either fully shown or fully gone.
        final Bitmap icon = unit.getCustomBitmap();
        if (icon != null) {
            CasaLog.info(this + " refreshIcon " + icon.getWidth() + " x " + icon.getHeight());

            iconView.setImageBitmap(icon);
            iconPlaceholder.setAlpha(0f);
            iconPlaceholder.setVisibility(View.GONE);

            iconView.setVisibility(View.VISIBLE);
            iconView.setAlpha(1f);
        } else {
            iconView.setAlpha(0f);
            iconView.setVisibility(View.GONE);

            iconPlaceholder.setVisibility(View.VISIBLE);
            iconPlaceholder.setAlpha(1f);
        }
    }

    /**
     * Loads bitmap image with the currently used icon.
     */
    private void refreshLargeIcon() {
        if (largeIconView != null) {
            largeIconView.setImageBitmap(unit.getBitmap());
        }
    }

    /**
     * On extended-grade networks the label and description come from the button's switch action.
     * Otherwise the label names the kind of assignment: scene, unit or unit element, group or
     * resume-automation group, all units, or resume automation. If nothing matches, a
     * half-transparent tap-to-select prompt is shown. For example, a Cell target with the
     * resume-automation-group action shows the config18 title. The detail line shows the
     * assignment only when its target is an ActionTarget.
     */
    private void refreshButtonLabel(final ButtonConfig config, final TextView label, final TextView detail) {
        final int index = config.getIndex();
        final SwitchConfig config2 = unit.getSwitchConfig();
        if (unit.getOwner().getGrade() == FirmwareGrade.FirmwareGradeExtended) {
            final ControlAction action = config2.findSwitch(index, true);
            label.setAlpha(1f);
            label.setText(action.getType().getTitleRes(4));

            final String desc = action.getDescription();
            detail.setText(desc);
            detail.setVisibility(UiUtils.hasText(desc) ? View.VISIBLE : View.GONE);
        } else {
            final ButtonAssignment assignment = config2.findButton(index, false);
            final ActionTarget target = (assignment != null && assignment.getTarget() instanceof ActionTarget) ? (ActionTarget) assignment.getTarget() : null;

            if (target != null) {
                detail.setText(assignment.toString());
                detail.setVisibility(View.VISIBLE);
            } else {
                detail.setText("");
                detail.setVisibility(View.GONE);
            }

            label.setAlpha(1f);

            int labelId = 0;
            if (target instanceof Scene2) {
                labelId = R.string.btn_controlScene;
            } else if (target instanceof Unit) {
                if (assignment.getAction() == ButtonAction.ButtonActionControlUnit) {
                    labelId = R.string.btn_controlLamp;
                } else if (assignment.getAction() == ButtonAction.ButtonActionControlUnitElementFirmware) {
                    labelId = R.string.btn_controlLampElement;
                }
            } else if (target instanceof Cell) {
                if (assignment.getAction() == ButtonAction.ButtonActionControlResumeAutomationGroup) {
                    labelId = R.string.pushButton_config18_title;
                } else {
                    labelId = R.string.btn_controlGroup;
                }
            } else if (target == null && assignment != null && assignment.getAction() == ButtonAction.ButtonActionControlAllUnits) {
                labelId = R.string.btn_controlAllLamps;
            } else if (target == null && assignment != null && assignment.getAction() == ButtonAction.ButtonActionControlResumeAutomation) {
                labelId = R.string.pushButton_config17_title;
            }

            if (labelId != 0) {
                label.setText(labelId);
            } else {
                label.setText(R.string.btn_tapToSelect);
                label.setAlpha(0.5f);
            }
        }
    }

    private void refreshDetails() {
        ((TextView) ((ViewGroup) modelView.getParent()).findViewById(R.id.lamp_details_model_label)).setText(identityMode ? R.string.lamp_identity : R.string.lamp_model);
        modelView.setText(identityMode ? String.format(Locale.US, "@%d #%d", unit.getDeviceId(), unit.getType()) : unit.getFixture().getModel());
    }

    /**
     * Refreshes fixture children layout.
     */
    @Override
    void onSetup() {
        // Each setup starts from a clean state: the deferred refresh flag, the children list and,
        // further down, the parameter list are reset before the views are rebuilt.
        needsRefresh = false;

        final View view = getView();
        if (view == null) {
            return;
        }

        view.setBackgroundColor(UiUtils.getResources(getCasa()).getColor(R.color.lightbackground));

        final View switchRow = view.findViewById(R.id.lamp_switch);
        final View pushButtonRow = view.findViewById(R.id.lamp_push_button);
        final View rotarySwitchRow = view.findViewById(R.id.lamp_rotary_switch);
        final View presenceRow = view.findViewById(R.id.lamp_presence);
        final View startupStateRow = view.findViewById(R.id.lamp_startup_state);
        final View minMaxRow = view.findViewById(R.id.lamp_min_max);
        final View behaviourRow = view.findViewById(R.id.lamp_behaviour_container);
        final View modesRow = view.findViewById(R.id.lamp_modes);
        final View iconSelectionRow = view.findViewById(R.id.lamp_large_icon);
        final View switchButtonRow = view.findViewById(R.id.switch_buttons_container);
        final Drawable arrowIcon = UiUtils.getDrawable(getCasa(), R.drawable.icon_arrow);
        final View daylightRow = view.findViewById(R.id.lamp_daylight);
        final View luxToggleRow = view.findViewById(R.id.lamp_linked);
        final View gainRow = view.findViewById(R.id.lamp_gain);
        final View switchLongPressRow = view.findViewById(R.id.switch_longpress_container);
        final View switchToggleRow = view.findViewById(R.id.switch_toggle_container);

        // children is refilled below with the startup, min/max and sensor control views.
        children.clear();

        // The large icon is shown only for battery switches in switch mode, and only profile
        // fixtures make it clickable to choose a faceplate.
        if (mode == UnitPageMode.UnitPageModeSwitch && unit.getFixture().getType() == FixtureType.FixtureTypeBatterySwitch) {
            // Large icon view for battery switches.
            largeIconView = (ImageView) view.findViewById(R.id.lamp_large_icon_image);
            refreshLargeIcon();
            if (unit.getFixture().isProfileFixtureId()) {
                iconSelectionRow.setOnClickListener(this);
            }
        } else {
            iconSelectionRow.setVisibility(View.GONE);
        }

        // In switch mode one row is added per channel, and a layout listener keeps the button
        // widths in sync. Faceplate switches get the toggle row, and Xpress scheme fixtures get
        // the long-press all-off row.
        if (mode == UnitPageMode.UnitPageModeSwitch) {
            // Add switch buttons for switches.
            List<ButtonConfig> buttons = unit.getChannels();
            if (buttons != null && buttons.size() > 0) {
                final LinearLayout buttonsLayout = (LinearLayout) view.findViewById(R.id.switch_buttons);
                buttonsLayout.removeAllViews();

                for (ButtonConfig btnConfig : buttons) {
                    buttonsLayout.addView(createSwitchButton(btnConfig));
                }

                buttonsLayout.addOnLayoutChangeListener(new LayoutWidthSyncListener(UnitPage.this, buttonsLayout, buttons));
            } else {
                switchButtonRow.setVisibility(View.GONE);
            }

            if (unit.isFaceplateSwitch()) {
                final View row = view.findViewById(R.id.switch_toggle);
                row.setOnClickListener(this);

                final ToggleButton control = (ToggleButton) view.findViewById(R.id.switch_toggle_toggle);
                control.setOnCheckedChangeListener(new CheckChangeListener(UnitPage.this, row));
                // The toggle shows the inverse of the stored disabled flag.
                control.setChecked(!unit.getSwitchConfig().isToggleDisabled());
                updateSwitchToggleFooter(switchToggleRow);
            } else {
                switchToggleRow.setVisibility(View.GONE);
            }

            if (unit.getFixture().isXpressScheme()) {
                final View row = view.findViewById(R.id.switch_longpress);
                row.setOnClickListener(this);

                final ToggleButton control = (ToggleButton) view.findViewById(R.id.switch_longpress_toggle);
                control.setOnCheckedChangeListener(new CheckedListener(UnitPage.this, row));
                control.setChecked(unit.getSwitchConfig().isLongPressAllOff());
            } else {
                switchLongPressRow.setVisibility(View.GONE);
            }
        } else {
            switchButtonRow.setVisibility(View.GONE);
            switchLongPressRow.setVisibility(View.GONE);
            switchToggleRow.setVisibility(View.GONE);
        }

        // Fixtures without a dimmer control get one built from a minimal dimmer description, so
        // the startup and min/max sliders still have a layout. If parsing fails, setup stops here
        // and all later sections stay as they were.
        FixtureControl ctrl = unit.getFixture().getDimmerControl();
        if (ctrl == null) {
            JSONObject json;

            try {
                final String jsonText = "{\"type\":\"dimmer\"}";
                json = new JSONObject(jsonText);
            } catch (Exception ex) {
                CasaLog.error("fake " + ex, ex);
                return;
            }

            ctrl = FixtureControl.fromJson(getCasa(), json);
        }

        if (mode == UnitPageMode.UnitPageModeLuminaire && unit.getFixture().hasStartupState()) {
            startupStateRow.setVisibility(View.VISIBLE);
            final TextView startupConfig = (TextView) view.findViewById(R.id.lamp_startup_state_config);

            // Indexed by the startup mode ordinal, so every startup mode needs an entry here and
            // in drawableIds.
            final int ids[] = new int[]{
                    R.string.startupMode_config0_title,
                    R.string.startupMode_config1_title,
            };

            startupConfig.setText(ids[unit.getStartupMode().ordinal()]);

            final int drawableIds[] = new int[]{
                    R.drawable.icon_default_mode,
                    R.drawable.icon_state_last,
            };

            startupConfig.setCompoundDrawablesRelativeWithIntrinsicBounds(UiUtils.getDrawable(getCasa(), drawableIds[unit.getStartupMode().ordinal()]), null, arrowIcon, null);
            getCasa().getUi().tintView(startupConfig, true);

            final LinearLayout configView = (LinearLayout) view.findViewById(R.id.lamp_startup_state_config_view);
            configView.setOnClickListener(this);

            final LinearLayout minLevelContainer = (LinearLayout) view.findViewById(R.id.lamp_min_level_container);

            // The minimum-on-level slider applies only when the unit starts with its last state.
            minLevelContainer.setVisibility(unit.getStartupMode() == UnitStartupMode.UnitStartupModeLast ? View.VISIBLE : View.GONE);

            minLevelContainer.removeAllViews();
            minLevelContainer.addView(UiUtils.createDivider(getCasa()));
            final LinearLayout listItem = (LinearLayout) getCasa().getLayoutInflater().inflate(ctrl.getLayouts()[0], null);

            // The one-element array lets SliderBinding reach the holder that is created together
            // with it.
            final FixtureControlView holders[] = new FixtureControlView[1];
            final FixtureControlView holder = new FixtureControlView(null, ctrl, listItem, new SliderBinding(this, holders), false, getCasa());
            holders[0] = holder;
            children.add(holder);

            final TextView label = (TextView) listItem.findViewById(R.id.device_control_level_label);
            label.setText(R.string.lamp_startupMinOnLevel);

            listItem.setBackgroundColor(Color.WHITE);
            minLevelContainer.addView(listItem);
        } else {
            startupStateRow.setVisibility(View.GONE);
        }

        // Min and max sliders appear only for luminaires with hue id 0.
        if (mode == UnitPageMode.UnitPageModeLuminaire && unit.getHueId() == 0) {
            minMaxRow.setVisibility(View.VISIBLE);
            final LinearLayout listLayout = (LinearLayout) view.findViewById(R.id.lamp_min_max_container);

            listLayout.removeAllViews();

            final LinearLayout listItem1 = (LinearLayout) getCasa().getLayoutInflater().inflate(ctrl.getLayouts()[0], null);
            final LinearLayout listItem2 = (LinearLayout) getCasa().getLayoutInflater().inflate(ctrl.getLayouts()[0], null);

            // Both callbacks share the two-element holders array, which is filled right after
            // construction, so each slider's callback can reach both holders.
            final FixtureControlView holders[] = new FixtureControlView[2];
            final SliderCallback callback1 = new SliderCallback(UnitPage.this, holders);
            final SliderValueListener callback2 = new SliderValueListener(UnitPage.this, holders);
            final FixtureControlView holder1 = new FixtureControlView(null, ctrl, listItem1, callback1, false, getCasa());
            final FixtureControlView holder2 = new FixtureControlView(null, ctrl, listItem2, callback2, false, getCasa());

            holder1.addChild(UnitPage.this);
            holder2.addChild(UnitPage.this);
            holders[0] = holder1;
            holders[1] = holder2;
            children.add(holder1);
            children.add(holder2);

            final TextView label1 = (TextView) listItem1.findViewById(R.id.device_control_level_label);
            final TextView label2 = (TextView) listItem2.findViewById(R.id.device_control_level_label);

            label1.setText(R.string.lamp_levelsMin);
            label2.setText(R.string.lamp_levelsMax);

            listItem1.setBackgroundColor(Color.WHITE);
            listItem2.setBackgroundColor(Color.WHITE);
            listLayout.addView(listItem1);
            listLayout.addView(listItem2);
        } else {
            minMaxRow.setVisibility(View.GONE);
        }

        // The behaviour and timeout rows need luminaire mode and a site-bound network.
        if (mode == UnitPageMode.UnitPageModeLuminaire && supportsBehaviour()) {
            behaviourRow.setVisibility(View.VISIBLE);
            final LinearLayout behaviour = (LinearLayout) view.findViewById(R.id.lamp_behaviour);
            behaviour.setOnClickListener(this);
            getCasa().getUi().tintView(view.findViewById(R.id.lamp_behaviour_icon), true);

            final LinearLayout timeout = (LinearLayout) view.findViewById(R.id.lamp_timeout);
            timeout.setOnClickListener(this);
            getCasa().getUi().tintView(timeout.findViewById(R.id.lamp_timeout_title), true);
            refreshBehaviour();
        } else {
            behaviourRow.setVisibility(View.GONE);
        }

        if (unit.getFixture().hasPushButton()) {
            pushButtonRow.setVisibility(View.VISIBLE);
            final LinearLayout pushLayout = (LinearLayout) view.findViewById(R.id.lamp_push_buttons);

            pushLayout.removeAllViews();
            // One row per push button; the Integer tag on each config view carries its index to
            // onClick and openPushButton.
            for (int line = 0; line < unit.getFixture().getPushButtonCount(); ++line) {
                final View listItem = getCasa().getLayoutInflater().inflate(R.layout.lamp_push_button, null);
                final ImageView icon = (ImageView) listItem.findViewById(R.id.lamp_push_button_icon);
                final TextView labelView = (TextView) listItem.findViewById(R.id.lamp_push_button_config);
                final TextView desc = (TextView) listItem.findViewById(R.id.lamp_push_button_config_subtitle);

                icon.setImageDrawable(UiUtils.getDrawable(getCasa(), R.drawable.icon_wallswitch));
                getCasa().getUi().tintView(icon, true);

                final ControlAction ctrl1 = unit.getPushButton(line);
                labelView.setText(ctrl1.getType().getTitleRes(1));

                final String lines = ctrl1.getDescription();
                if (lines.length() > 0) {
                    desc.setVisibility(View.VISIBLE);
                    desc.setText(lines);
                } else {
                    desc.setVisibility(View.GONE);
                }

                final LinearLayout configView = (LinearLayout) listItem.findViewById(R.id.lamp_push_button_config_view);
                configView.setOnClickListener(this);
                configView.setTag(line);
                pushLayout.addView(listItem);
            }

            final View row = view.findViewById(R.id.pushbutton_toggle_container);
            row.setVisibility(View.VISIBLE);
            final View listItem = view.findViewById(R.id.pushbutton_toggle);
            listItem.setOnClickListener(this);

            final ToggleButton control = (ToggleButton) view.findViewById(R.id.pushbutton_toggle_toggle);
            control.setOnCheckedChangeListener(new ToggleRowListener(UnitPage.this, listItem));
            // Checked means push-button toggling is enabled.
            control.setChecked(!unit.isPushButtonToggleDisabled());
            updatePushToggleFooter(row);
        } else {
            pushButtonRow.setVisibility(View.GONE);
        }

        if (unit.getFixture().hasRotarySwitch()) {
            rotarySwitchRow.setVisibility(View.VISIBLE);
            final LinearLayout rotaryLayout = (LinearLayout) view.findViewById(R.id.lamp_rotary_switchs);

            rotaryLayout.removeAllViews();
            final View listItem = getCasa().getLayoutInflater().inflate(R.layout.lamp_push_button, null);
            final ImageView icon = (ImageView) listItem.findViewById(R.id.lamp_push_button_icon);
            final TextView labelView = (TextView) listItem.findViewById(R.id.lamp_push_button_config);
            final TextView desc = (TextView) listItem.findViewById(R.id.lamp_push_button_config_subtitle);

            icon.setImageDrawable(UiUtils.getDrawable(getCasa(), R.drawable.icon_rotary_switch));
            getCasa().getUi().tintView(icon, true);

            final ControlAction el = unit.getRotarySwitchOrCreate();
            labelView.setText(el.getType().getTitleRes(3));
            final String lines = el.getDescription();
            if (lines.length() > 0) {
                desc.setVisibility(View.VISIBLE);
                desc.setText(lines);
            } else {
                desc.setVisibility(View.GONE);
            }

            final LinearLayout configView = (LinearLayout) listItem.findViewById(R.id.lamp_push_button_config_view);
            configView.setOnClickListener(this);
            // The rotary row is tagged with its ControlAction rather than with an Integer index
            // like the push-button rows.
            configView.setTag(el);
            rotaryLayout.addView(listItem);
        } else {
            rotarySwitchRow.setVisibility(View.GONE);
        }

        if ((mode == UnitPageMode.UnitPageModeLuminaire || mode == UnitPageMode.UnitPageModeSensor) && unit.getFixture().hasPresenceSensor()) {
            presenceRow.setVisibility(View.VISIBLE);
            final ControlAction el = unit.getPresenceSensorOrCreate();
            final ImageView listItem = (ImageView) view.findViewById(R.id.lamp_presence_icon);
            final TextView labelView = (TextView) view.findViewById(R.id.lamp_presence_config);
            final TextView desc = (TextView) view.findViewById(R.id.lamp_presence_config_subtitle);

            // Without a site-bound network the presence row stays visible but dimmed, with a
            // footer giving the reason and no click listener.
            if (supportsBehaviour()) {
                view.findViewById(R.id.lamp_presence_config_view).setOnClickListener(this);
            } else {
                final TextView footer = (TextView) view.findViewById(R.id.lamp_precence_footer);
                footer.setText(R.string.presenceSensor_config_footer_disabled);

                listItem.setAlpha(0.5f);
                labelView.setAlpha(0.5f);
                desc.setAlpha(0.5f);
            }

            listItem.setImageDrawable(UiUtils.getDrawable(getCasa(), R.drawable.icon_presence));
            getCasa().getUi().tintView(listItem, true);
            labelView.setText(el.getType().getTitleRes(2));
            final String lines = el.getDescription();
            if (lines != null && lines.trim().length() > 0) {
                desc.setText(lines);
                desc.setVisibility(View.VISIBLE);
            } else {
                desc.setVisibility(View.GONE);
            }
        } else {
            presenceRow.setVisibility(View.GONE);
        }

        if ((mode == UnitPageMode.UnitPageModeLuminaire || mode == UnitPageMode.UnitPageModeSensor) && unit.getFixture().getLuxControl() != null) {
            daylightRow.setVisibility(View.VISIBLE);
            daylightSubtitle = (TextView) view.findViewById(R.id.lamp_daylight_config_subtitle);
            // For default owner slot fixtures the row is for information only: its drawables are
            // removed and no click listener is set, matching openDaylightSensor.
            if (unit.getFixture().isDefaultOwnerSlot()) {
                daylightSubtitle.setCompoundDrawablesRelative(null, null, null, null);
            } else {
                view.findViewById(R.id.lamp_daylight_config_view).setOnClickListener(this);
            }
            daylightSubtitle.setVisibility(View.VISIBLE);
            refreshDaylightInfo();
        } else {
            daylightRow.setVisibility(View.GONE);
        }

        // The linked unit row is the counterpart of the daylight row. It shows only for luminaires
        // without their own lux control, with the linked unit's name or an empty subtitle.
        if (mode == UnitPageMode.UnitPageModeLuminaire && unit.getFixture().getLuxControl() == null) {
            luxToggleRow.setVisibility(View.VISIBLE);

            view.findViewById(R.id.lamp_linked_config_view).setOnClickListener(this);

            final TextView subtitle = (TextView) view.findViewById(R.id.lamp_linked_config_subtitle);
            subtitle.setVisibility(View.VISIBLE);
            final Unit el = unit.getLinkedUnit();
            subtitle.setText(el != null ? el.name() : "");
        } else {
            luxToggleRow.setVisibility(View.GONE);
        }

        if (mode == UnitPageMode.UnitPageModeLuminaire) {
            gainRow.setVisibility(View.VISIBLE);
            final LinearLayout listLayout = (LinearLayout) view.findViewById(R.id.lamp_gain_container);
            listLayout.removeAllViews();

            // The gain slider is described as a 0 to 100 percent slider whose name is the
            // localized label spliced into the JSON text; a parse failure ends setup at this
            // point.
            JSONObject json;
            try {
                final String name = UiUtils.getText(getCasa(), R.string.lamp_daylightGain);
                final String jsonText = "{\"type\":\"slider\", \"name\":\"" + name + "\",\"unit\":\"%\",\"min\":0,\"max\":100}";
                json = new JSONObject(jsonText);
            } catch (Exception ex) {
                CasaLog.error("fake " + ex, ex);
                return;
            }
            ctrl = FixtureControl.fromJson(getCasa(), json);
            final View listItem = getCasa().getLayoutInflater().inflate(ctrl.getLayouts()[0], null);
            listItem.setBackgroundColor(UiUtils.getResources(getCasa()).getColor(R.color.white));
            // The view is not kept in children; PercentSliderModel ties it to the page.
            new FixtureControlView(null, ctrl, listItem, new PercentSliderModel(this), false, getCasa());
            listItem.setBackgroundColor(Color.WHITE);
            listLayout.addView(listItem);
        } else {
            gainRow.setVisibility(View.GONE);
        }

        if ((mode == UnitPageMode.UnitPageModeLuminaire || mode == UnitPageMode.UnitPageModeSensor) && unit.getFixture().hasSmartSwitch()) {
            switchRow.setVisibility(View.VISIBLE);
            final ControlAction el = unit.getSmartSwitch();
            final ImageView listItem = (ImageView) view.findViewById(R.id.lamp_switch_icon);
            final TextView labelView = (TextView) view.findViewById(R.id.lamp_switch_config);
            final TextView desc = (TextView) view.findViewById(R.id.lamp_switch_config_subtitle);
            listItem.setImageDrawable(UiUtils.getDrawable(getCasa(), R.drawable.icon_wallswitch));
            getCasa().getUi().tintView(listItem, true);
            labelView.setText(el.getType().getTitleRes(0));
            final String lines = el.getDescription();
            if (lines != null && lines.length() > 0) {
                desc.setVisibility(View.VISIBLE);
                desc.setText(lines);
            } else {
                desc.setVisibility(View.GONE);
            }

            final LinearLayout configView = (LinearLayout) view.findViewById(R.id.lamp_switch_config_view);
            configView.setOnClickListener(this);
        } else {
            switchRow.setVisibility(View.GONE);
        }

        if (mode == UnitPageMode.UnitPageModeLuminaire && unit.getFixture().hasModes()) {
            final LinearLayout modesLayout = (LinearLayout) view.findViewById(R.id.lamp_modes_buttons);
            modesLayout.removeAllViews();

            // Inside this loop, mode names the Scene, not the page mode field.
            for (Scene mode : modes) {
                final TextView text = new TextView(getCasa(), null, 1);
                text.setTag(mode);
                text.setText(mode.name());

                // 16 dp converted to pixels, for example 32 px at density 2. Every label gets
                // start padding, and only the label at position 3 also gets end padding.
                final int padding = Math.round(16 * UiUtils.getResources(getCasa()).getDisplayMetrics().density);

                text.setPaddingRelative(padding, 0, mode.position() == 3 ? padding : 0, 0);
                styleModeTag(text);
                text.setTextSize(16);
                text.setOnClickListener(this);
                text.setOnLongClickListener(this);
                modesLayout.addView(text);
            }

            if (modesLayoutListener != null) {
                modesLayout.removeOnLayoutChangeListener(modesLayoutListener);
            }
            modesLayoutListener = new ChildWidthLayoutListener(UnitPage.this, modesLayout);
            modesLayout.addOnLayoutChangeListener(modesLayoutListener);
        } else {
            modesRow.setVisibility(View.GONE);
        }

        // Each action row below stores its two ids first and its views only when the row is shown,
        // so refreshRows and setRowVisible see only the rows that exist.
        rowIds[0] = R.id.lamp_update_button;
        rowIds[1] = R.id.lamp_update_button_view;

        if (hasFirmwareUpdate()) {
            final GatewayInfo info = unit.getDevice();
            final View updateView = view.findViewById(rowIds[1]);
            rowViews[1] = updateView;
            final View updateText = view.findViewById(rowIds[0]);
            rowViews[0] = updateText;

            ((TextView) updateText).setText(!info.isRemote() && info.isActive() ? R.string.btn_updateFirmwareAddon : R.string.btn_updateFirmware);

            String version = "";
            if (info.isConnected()) {
                // Display the newer firmware version.
                if (unit.getFixture().getMaxLuxFromCasa() > info.getErrorCount()) {
                    version = UiUtils.formatVersion(unit.getFixture().getMaxLuxFromCasa());
                } else if (unit.getFixture().firmwareFor(info.getCompatibility()) > info.getStatus()) {
                    version = UiUtils.formatVersion(unit.getFixture().firmwareFor(info.getCompatibility()));
                }
            }

            ((TextView) view.findViewById(R.id.lamp_update_button_version)).setText(version);
            view.findViewById(R.id.lamp_update).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.lamp_update).setVisibility(View.GONE);
        }

        rowIds[2] = R.id.lamp_beacon_button;
        rowIds[3] = R.id.lamp_beacon_view;
        // The beacon row needs a usable address and beacons enabled in the domain.
        if (unit.hasUsableAddress() && getCasa().getDomain().isBeaconEnabled()) {
            final View beaconView = view.findViewById(rowIds[3]);
            rowViews[3] = beaconView;
            final View beaconText = view.findViewById(rowIds[2]);
            rowViews[2] = beaconText;

            refreshBeaconState();
            view.findViewById(R.id.lamp_beacon).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.lamp_beacon).setVisibility(View.GONE);
        }

        rowIds[4] = R.id.lamp_unpair_button;
        rowIds[5] = R.id.lamp_unpair_button_view;
        if (canUnpair()) {
            final View unpairView = view.findViewById(rowIds[5]);
            rowViews[5] = unpairView;
            final View unpairText = view.findViewById(rowIds[4]);
            rowViews[4] = unpairText;

            view.findViewById(R.id.lamp_unpair).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.lamp_unpair).setVisibility(View.GONE);
        }

        // The parameter list is rebuilt from the fixture. Each row is tagged with its Parameter,
        // so onClick and showParameter can find it.
        parameters.clear();

        if (unit.getFixture().hasParameters()) {
            parameters.addAll(unit.getFixture().getParameters());
            final LinearLayout listLayout = (LinearLayout) view.findViewById(R.id.lamp_parameters_container);
            listLayout.removeAllViews();

            for (final Parameter param : parameters) {
                final View listItem = getCasa().getLayoutInflater().inflate(R.layout.parameter_list_item, null);
                final TextView labelView = (TextView) listItem.findViewById(R.id.parameter_item_label);
                final TextView valueView = (TextView) listItem.findViewById(R.id.parameter_item_value);
                labelView.setText(param.getName());
                listItem.setTag(param);
                listItem.setOnClickListener(this);
                showParameter(valueView, param);
                listLayout.addView(listItem);
            }

            view.findViewById(R.id.lamp_parameters).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.lamp_parameters).setVisibility(View.GONE);
        }

        rowIds[10] = R.id.lamp_replace_button;
        rowIds[11] = R.id.lamp_replace_button_view;
        // Replace needs an addressed unit, matching the check in updateRow.
        if (unit.isAddressed()) {
            final View replaceView = view.findViewById(rowIds[11]);
            rowViews[11] = replaceView;
            final View replaceText = view.findViewById(rowIds[10]);
            rowViews[10] = replaceText;

            view.findViewById(R.id.lamp_replace).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.lamp_replace).setVisibility(View.GONE);
        }

        rowIds[12] = R.id.lamp_state_button;
        rowIds[13] = R.id.lamp_state_button_view;
        if (mode == UnitPageMode.UnitPageModeLuminaire) {
            final View replaceView = view.findViewById(rowIds[13]);
            rowViews[13] = replaceView;
            final View replaceText = view.findViewById(rowIds[12]);
            rowViews[12] = replaceText;

            view.findViewById(R.id.lamp_state).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.lamp_state).setVisibility(View.GONE);
        }

        rowIds[14] = R.id.lamp_details_button;
        rowIds[15] = R.id.lamp_details_button_view;
        if (mode == UnitPageMode.UnitPageModeLuminaire || mode == UnitPageMode.UnitPageModeSwitch || mode == UnitPageMode.UnitPageModeSensor) {
            final View replaceView = view.findViewById(rowIds[15]);
            rowViews[15] = replaceView;
            final View replaceText = view.findViewById(rowIds[14]);
            rowViews[14] = replaceText;
        }

        // Every stored row gets its enabled state now that the pairs are filled.
        refreshRows();

        if (mode == UnitPageMode.UnitPageModeLuminaire || mode == UnitPageMode.UnitPageModeSwitch || mode == UnitPageMode.UnitPageModeSensor) {
            view.findViewById(R.id.lamp_details).setVisibility(View.VISIBLE);

            vendorLabel = (TextView) view.findViewById(R.id.lamp_details_vendor_label);
            vendorValue = (TextView) view.findViewById(R.id.lamp_details_vendor);
            vendorValue.setText(unit.getFixture().getVendor());

            // The serial row only becomes clickable with an address, because its click handler
            // reads getAddress().toHex() without a null check.
            if (unit.getAddress() != null) {
                final LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.lamp_vendor_serial);
                linearLayout.setOnClickListener(this);
            }

            serialShown = false;
            nameEdit = (EditText) view.findViewById(R.id.lamp_details_name);
            nameEdit.setText(unit.name());
            nameEdit.setOnEditorActionListener(UnitPage.this);
            nameEdit.addTextChangedListener(UnitPage.this);
            nameEdit.setEnabled(true);

            UiUtils.showKeyboard(getCasa(), nameEdit);

            final View iconContainer = view.findViewById(R.id.lamp_details_icon_container);
            iconView = (ImageView) view.findViewById(R.id.lamp_details_icon_view);
            iconPlaceholder = (TextView) view.findViewById(R.id.lamp_details_icon);

            iconPlaceholder.setOnClickListener(this);
            iconView.setOnClickListener(this);
            iconContainer.setOnClickListener(this);
            refreshIcon();

            modelView = (TextView) view.findViewById(R.id.lamp_details_model);
            refreshDetails();

            final LinearLayout batteryContainer = (LinearLayout) view.findViewById(R.id.lamp_battery_container);
            if (unit.getFixture().getBatteryControl() != null) {
                // Only the row layout is updated; no icon is passed.
                updateBatteryView(getCasa(), unit, null, batteryContainer);
            } else {
                MorePage.setRowVisibility(batteryContainer, false, 0);
            }

            final View identityRow = view.findViewById(R.id.lamp_identity);
            identityRow.setOnClickListener(this);

            // Hide custom icon selection for faceplates.
            final LinearLayout faceplateContainer = (LinearLayout) view.findViewById(R.id.lamp_faceplate);
            if (unit.getFixture().isProfileFixtureId()) {
                MorePage.setRowVisibility(iconContainer, false, 0);

                faceplateContainer.setOnClickListener(this);

                // The faceplate style text is looked up by resource name built from the subtype
                // ordinal; ordinal 2, for example, gives the string named enocean_switch_style2 in
                // the app package.
                final int styleId = UiUtils.getResources(getCasa()).getIdentifier("enocean_switch_style" + unit.getSubtype().ordinal(), "string", "veldenia.regent");
                final TextView row = (TextView) view.findViewById(R.id.lamp_faceplate_detail);
                row.setText(styleId);
            } else {
                MorePage.setRowVisibility(faceplateContainer, false, 0);
            }
        } else {
            view.findViewById(R.id.lamp_details).setVisibility(View.GONE);
        }

        // Sensor controls of the fixture.
        final List<SensorFixtureControl> sensors = unit.getFixture().getSensors();
        // Each sensor control view is kept in children, so isExpanded and onDestroy reach it.
        if ((mode == UnitPageMode.UnitPageModeLuminaire || mode == UnitPageMode.UnitPageModeSensor || mode == UnitPageMode.UnitPageModeSwitch) && sensors.size() > 0) {
            view.findViewById(R.id.lamp_sensor).setVisibility(View.VISIBLE);
            final ViewGroup panel = (ViewGroup) view.findViewById(R.id.lamp_sensor_controls);
            panel.removeAllViews();

            for (SensorFixtureControl ctrl2 : sensors) {
                final View controlView = getCasa().getLayoutInflater().inflate(ctrl2.getLayouts()[0], null);
                final FixtureControlView holder = new FixtureControlView(unit, ctrl2, controlView, null, false, getCasa());
                panel.addView(controlView);
                children.add(holder);
            }
        } else {
            view.findViewById(R.id.lamp_sensor).setVisibility(View.GONE);
        }

        // Handle switch trigger if present.
        if (pendingInput != null) {
            // This runs last so that any switch button view it clicks already exists, and the
            // field is cleared so a later setup does not reopen the page.
            handleInput(pendingInput);
            pendingInput = null;
        }
    }

    @Override
    public void removeFromNavigation() {
        // When another page is on top, the removal is deferred: needsRefresh makes the next
        // updateNavigation force a rebuild.
        if (isTopOfStack()) {
            super.removeFromNavigation();
        } else {
            needsRefresh = true;
        }
    }

    @Override
    public void onActivityResult(final int request, final int result, final Intent data) {
        // Result of camera or gallery image selection.
        final Bitmap bitmap = UiUtils.decodeImageResult(getCasa(), request, R.string.lamp_useCamera, R.string.lamp_useGallery, result, data, photoFile, 200, true);
        // Request codes are the string ids used in pickGalleryImage and takePhoto. A null bitmap,
        // for example after a cancel, changes nothing and keeps photoFile.
        if (bitmap != null) {
            setIcon(bitmap);
            UiUtils.deleteQuietly(photoFile);
            photoFile = null;
        }
    }

    @Override
    public void onDeviceLost(final GatewayInfo info) {
        // For non-luminaire pages, state events for this unit hide the update and unpair rows;
        // onDeviceFound shows them again when allowed.
        if (info.getNetwork() == unit && mode != UnitPageMode.UnitPageModeLuminaire) {
            hideUpdateRow();
            hideUnpairRow();
        }
    }

    @Override
    public void onParameterValueChanged(final ParamValue val) {
        CasaLog.info(this + "parameterValueChanged " + val);
        // Every parameter whose tag equals the changed value's tag is redrawn, so duplicate tags
        // all update.
        for (Parameter parameter : parameters) {
            if (parameter.getTag() == val.getTag()) {
                showParameter(null, parameter);
            }
        }
    }

    public void init(final Unit unit, final UnitPageMode info, final InputType pendingInput) {
        this.unit = unit;

        // Registering with the owner network is what delivers the event callbacks; onDestroy
        // removes the registration.
        this.unit.getOwner().addListener(this);
        modes = unit.getModes();
        // subList keeps only the first four modes, so six modes become positions 0 to 3; a null
        // list stays null.
        if (modes != null && modes.size() > 4) {
            modes = modes.subList(0, 4);
        }

        children = new ArrayList<TreeNode>();
        this.mode = info;
        this.pendingInput = pendingInput;
    }

    @Override
    public void addChild(TreeNode child) {
    }

    @Override
    public void addChildAt(TreeNode child, float[] position) {
    }

    @Override
    public void afterTextChanged(final Editable text) {
        // Only changes to the name field mark it as edited.
        if (nameEdit != null && nameEdit.getText() == text) {
            textEdited = true;
        }
    }

    @Override
    public void beforeTextChanged(final CharSequence seq, final int start, final int count, final int after) {
    }

    @Override
    public View createChildView(final LayoutInflater inflater, final ViewGroup parent, final Bundle saved) {
        CasaLog.info(this + "onCreateView");

        // A new view is about to be built, so any deferred navigation refresh is dropped.
        needsRefresh = false;
        connector = getCasa().getBluetoothConnector();

        return inflater.inflate(R.layout.unit_page, parent, false);
    }

    @Override
    public void onDeviceFound(final GatewayInfo info) {
        // This applies only to pages other than luminaire mode and only to this unit's gateway;
        // each row reappears when its own condition holds again.
        if (info.getNetwork() == unit && mode != UnitPageMode.UnitPageModeLuminaire) {
            if (hasFirmwareUpdate()) {
                showUpdateRow();
            }

            if (canUnpair()) {
                showUnpairRow();
            }
        }
    }

    @Override
    public void onNetworkChanged(final Network2 network) {
        if (unit != null && unit.getOwner() == network) {
            // Only records the change; the reload waits for onNetworkSynced.
            modelChanged = true;
        }
    }

    @Override
    public void onUnitStateChanged(final Unit unit2) {
        if (unit2 == unit) {
            // A state change can alter addressed or online status, which enables or disables rows,
            // and it can alter the daylight level text.
            refreshRows();
            refreshDaylightInfo();
        }
    }

    @Override
    public void clear() {
    }

    @Override
    public void onNetworkSynced(final Network2 network) {
        final Unit unitInfo = unit;
        // Runs once per recorded change. The unit is looked up again by device id. If the network
        // holds a new object, the page is re-initialised with it and no pending input, then
        // refreshed through removeFromNavigation. If the unit is gone, the page leaves the stack.
        if (unitInfo != null && unitInfo.getOwner() == network && modelChanged) {
            modelChanged = false;
            final Unit updated = network.findUnitById(unit.getDeviceId());
            if (updated != null) {
                if (updated != unit) {
                    init(updated, mode, null);
                }

                removeFromNavigation();
            } else {
                UiUtils.removeFromStack(getCasa(), getParentPopup(), this);
            }
        }
    }

    @Override
    public void onUnitChanged(final Unit unit) {
        // Reacts only to its own unit by updating the rows, name field and title, and for fixtures
        // with appearances also the icon, model and large icon. An appearance override's model
        // takes precedence over the fixture model.
        if (this.unit == unit) {
            refreshRows();

            if (nameEdit != null) {
                nameEdit.setText(unit.name());
            }
            if (getCasa() != null) {
                final PageActionBar bar = getActionBarHelper();
                if (bar != null) {
                    bar.setTitleText(unit.name());
                }

                if (unit.getFixture().hasAppearances()) {
                    refreshIcon();

                    if (this.unit.getOverride() != null) {
                        modelView.setText(this.unit.getOverride().getModel());
                    } else {
                        modelView.setText(unit.getFixture().getModel());
                    }

                    refreshLargeIcon();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Undoes the listener registration made in init and lets each child control view clean up.
        unit.getOwner().removeListener(this);
        for (TreeNode child : children) {
            child.clear();
        }
    }

    @Override
    public void onUnitRemoved(final Unit removed) {
        // The page closes itself when its unit is removed from the network.
        if (removed == unit) {
            UiUtils.removeFromStack(getCasa(), getParentPopup(), this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Menu state tied to the old views is dropped, and the selected switch button loses its
        // highlight.
        editingMode = null;
        popupMenu = null;

        final View page = getView();
        final View btnView = page != null ? page.findViewWithTag(selectedButton) : null;
        if (btnView != null) {
            btnView.setSelected(false);
        }

        selectedButton = null;
    }

    @Override
    public boolean isExpanded() {
        // True as soon as any child control reports expanded; false before init or when there are
        // no children.
        if (children != null) {
            for (TreeNode child : children) {
                if (child.isExpanded()) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean updateNavigation(final boolean force) {
        // A pending deferred refresh forces the base class to rebuild, after which the title and
        // back button are set again.
        if (super.updateNavigation(force || needsRefresh)) {
            PageActionBar bar = getActionBarHelper();
            if (bar != null) {
                bar.setTitleText(unit.name());
                bar.clearAll(false);
                bar.setLeft(UiUtils.getText(getCasa(), R.string.btn_back), "back", UiUtils.getDrawable(getCasa(), R.drawable.icon_back), this, true);
            }
            return true;
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        final View page = getView();
        // Restores the highlight of a switch button whose action menu is still pending.
        if (selectedButton != null) {
            final View btnView = page != null ? page.findViewWithTag(selectedButton) : null;
            if (btnView != null) {
                btnView.setSelected(true);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // On pause, open menus are closed and the name is committed through onEditorAction, which
        // saves only when the text was edited.
        if (getView() != null) {
            UiUtils.closeMenus(getView(), getCasa(), getParentPopup());
            onEditorAction(nameEdit, EditorInfo.IME_NULL, null);
        }
    }

    /**
     * Called upon button click.
     */
    @Override
    @SuppressLint("ResourceType")
    public void onClick(final View view) {
        // Dispatch order matters: a pending behaviour menu takes any click first, then come back,
        // mode labels, toggle rows, detail rows and action rows. Menu items arrive with their
        // string resource id as the view id, which is why many tests compare against R.string
        // values.
        final View page = getView();

        // Handle behaviour menu selection.
        if (popupMenu != null) {
            // The clicked id is searched in behaviourLabelIds, and its position becomes the
            // behaviour; a match at index 2, for example, stores
            // ManualControlBehaviour.fromIndex(2). popupMenu is cleared first, so an unmatched
            // click just ends the menu state.
            int count = 0;
            popupMenu = null;

            while (count < ControlOptionsPage.behaviourLabelIds.length) {
                if (ControlOptionsPage.behaviourLabelIds[count] == view.getId()) {
                    break;
                }
                ++count;
            }

            if (count >= ControlOptionsPage.behaviourLabelIds.length) {
                return;
            }

            unit.setBehaviour(ManualControlBehaviour.fromIndex(count));
            refreshBehaviour();
            return;
        }

        // Handle back button.
        if (view.getTag() == "back") {
            UiUtils.removeFromStack(getCasa(), getParentPopup(), this);
            return;
        }

        if (view.getTag() instanceof Scene) {
            activateModeTag((Scene) view.getTag());
            return;
        }

        if (view.getId() == R.id.switch_longpress) {
            // Flips the stored flag and syncs the toggle widget to it.
            final SwitchConfig config = unit.getSwitchConfig();
            config.setLongPressAllOff(!config.isLongPressAllOff());

            final ToggleButton toggle = (ToggleButton) view.findViewById(R.id.switch_longpress_toggle);
            toggle.setChecked(config.isLongPressAllOff());
            return;
        }

        if (view.getId() == R.id.switch_toggle) {
            final SwitchConfig config = unit.getSwitchConfig();
            // The widget shows toggling as enabled, the inverse of the disabled flag, and the
            // footer is updated in the parent container.
            config.setToggleDisabled(!config.isToggleDisabled());

            final ToggleButton toggle = (ToggleButton) view.findViewById(R.id.switch_toggle_toggle);
            toggle.setChecked(!config.isToggleDisabled());
            updateSwitchToggleFooter((View) view.getParent());
            return;
        }

        if (view.getId() == R.id.pushbutton_toggle) {
            unit.setPushButtonToggleDisabled(!unit.isPushButtonToggleDisabled());

            final ToggleButton toggle = (ToggleButton) view.findViewById(R.id.pushbutton_toggle_toggle);
            toggle.setChecked(!unit.isPushButtonToggleDisabled());
            updatePushToggleFooter((View) view.getParent());
            return;
        }

        if (view.getId() == R.id.lamp_vendor_serial) {
            // The first click shows the upper-case hex serial and copies it to the clipboard under
            // the unit's name; the next click restores the vendor.
            if (!serialShown) {
                vendorLabel.setText(R.string.lamp_serialNumber);
                final String hex = unit.getAddress().toHex().toUpperCase();
                vendorValue.setText(hex);
                serialShown = true;

                // Copy the value to system clipboard
                final ClipboardManager clipboard = (ClipboardManager) getCasa().getSystemService(Context.CLIPBOARD_SERVICE);
                final ClipData clip = ClipData.newPlainText(unit.name(), hex);
                clipboard.setPrimaryClip(clip);
            } else {
                vendorLabel.setText(R.string.lamp_vendor);
                vendorValue.setText(unit.getFixture().getVendor());
                serialShown = false;
            }
            return;
        }

        if (view.getId() == R.id.lamp_identity) {
            identityMode = !identityMode;
            refreshDetails();
            return;
        }

        // Handle details menu item click.
        if (view.getId() == R.id.lamp_details_button_view) {
            final DaliDetailPage page1 = (DaliDetailPage) getCasa().getUi().showPage("DiagnosticsPage", DaliDetailPage.class, true, true, getParentPopup(), null, null);
            page1.showUnit(DaliDetailPage.DetailMode.DetailView_UnitInfo, unit);
            return;
        }

        // Handle update menu item click.
        if (view.getId() == R.id.lamp_update_button_view) {
            final GatewayInfo info = unit.getDevice();
            // Updates start only with a connected gateway; otherwise the click is ignored.
            if (info != null && info.isConnected()) {
                startFirmwareUpdate(info);
            }
            return;
        }

        // Handle unpair menu item click.
        if (view.getId() == R.id.lamp_unpair_button_view) {
            // Verify required permissions.
            unit.getOwner().requireRole(AccessRole.RoleAdmin, new RefreshCallback(this));
            return;
        }

        // Handle replace lamp menu item click.
        if (view.getId() == R.id.lamp_replace_button_view) {
            // Replace also needs the admin role; PageRefreshListener continues after the check.
            unit.getOwner().requireRole(AccessRole.RoleAdmin, new PageRefreshListener(this));
            return;
        }

        // Handle state lamp menu item click.
        if (view.getId() == R.id.lamp_state_button_view) {
            getCasa().getUi().openDevice(unit, false, null);
            return;
        }

        // Handle beacon setup menu item click.
        if (view.getId() == R.id.lamp_beacon_view) {
            final BeaconSetupPage page1 = (BeaconSetupPage) getCasa().getUi().showPage("BeaconSetupPage", BeaconSetupPage.class, true, true, getParentPopup(), null, null);
            page1.setTarget(unit.getOwner(), unit);
            return;
        }

        // All remaining handling sits in this block, which returns on every path, so only the
        // three icon views reach the icon menu below.
        if (view.getId() != R.id.lamp_details_icon &&
                view.getId() != R.id.lamp_details_icon_view &&
                view.getId() != R.id.lamp_details_icon_container) {

            if (view.getId() == R.id.lamp_faceplate ||
                    view.getId() == R.id.lamp_large_icon) {
                final AppearanceSelectionPage page1 = (AppearanceSelectionPage) getCasa().getUi().showPage("AppearanceSelectionPage", AppearanceSelectionPage.class, true, true, getParentPopup(), null, null);

                // Find base fixture type.
                Fixture base = null;
                // Searches the fixture's appearances for the one whose faceplate matches the
                // unit's subtype. base stays null when nothing matches or nothing loads, and the
                // page is then set up without a base.
                for (int id : unit.getFixture().getAppearances()) {
                    base = getCasa().getDomain().getOrLoadFixture(id);
                    if (base != null && base.getFaceplate() == unit.getSubtype()) {
                        break;
                    }

                    base = null;
                }

                page1.setup(base, R.string.enocean_faceplate, unit.getFixture().getAppearances(), new ItemSelectedCallback(this), false);
                return;
            }

            if (view.getId() == R.id.lamp_switch_config_view) {
                openSmartSwitch();
                return;
            }

            if (view.getId() == R.id.lamp_push_button_config_view) {
                if (view.getTag() instanceof Integer) {
                    openPushButton((Integer) view.getTag());
                } else if (view.getTag() instanceof DeviceUnit) {
                    openRotarySwitch();
                }
                return;
            }

            if (view.getId() == R.id.lamp_presence_config_view) {
                openPresenceSensor();
                return;
            }

            if (view.getId() == R.id.lamp_daylight_config_view) {
                openDaylightSensor();
                return;
            }

            if (view.getId() == R.id.lamp_linked_config_view) {
                openLinkedUnits();
                return;
            }

            if (view.getId() == R.id.lamp_startup_state_config_view) {
                openStartupState();
                return;
            }

            // Handle manual control row click.
            if (view.getId() == R.id.lamp_behaviour) {
                // Keeping the returned menu makes the next click be read as a behaviour choice at
                // the top of onClick.
                popupMenu = ControlOptionsPage.createBehaviourMenu(getCasa(), this, false, view);
                return;
            }

            // Handle manual control timeout row click.
            if (view.getId() == R.id.lamp_timeout) {
                final IntervalPickerPage page2 = (IntervalPickerPage) getCasa().getUi().showPage("IntervalPickerPage", IntervalPickerPage.class, true, true, getParentPopup(), null, null);
                // The picker works in seconds, so the stored minutes are multiplied by 60; 15
                // minutes, for example, start the picker at 900. MinutesPickedListener receives
                // the result.
                page2.configure(IntervalPickerPage.IntervalType.IntervalTypeHourMinute, UiUtils.getText(getCasa(), R.string.lamp_manualControlTimeout), 0, 46740, unit.getTimeout() * 60, false, null, new MinutesPickedListener(this));
                return;
            }

            if (view.getId() == R.string.lamp_selectAppearance) {
                final AppearanceSelectionPage page3 = (AppearanceSelectionPage) getCasa().getUi().showPage("AppearanceSelectionPage", AppearanceSelectionPage.class, true, true, getParentPopup(), null, null);
                page3.setup(unit.getOverride(), R.string.lamp_selectModel, unit.getFixture().getAppearances(), new ModelSelectionListener(this), true);
                return;
            }

            // Handle gallery image selection.
            if (view.getId() == R.string.lamp_useGallery) {
                pickGalleryImage();
                return;
            }

            // Handle taking photo from the camera
            if (view.getId() == R.string.lamp_useCamera) {
                takePhoto();
                return;
            }

            // Handle icon delete.
            if (view.getId() == R.string.lamp_deleteIcon) {
                clearIcon();
                return;
            }

            // Handle configuration of the switch button.
            if (view.getTag() instanceof ButtonConfig) {
                // Extended-grade networks configure buttons on their own page instead of through
                // the action menu.
                if (unit.getOwner().getGrade() == FirmwareGrade.FirmwareGradeExtended) {
                    // Display switch page instead.
                    final SwitchPage page4 = (SwitchPage) getCasa().getUi().showPage("SwitchPage", SwitchPage.class, true, true, getParentPopup(), null, null);
                    page4.setButton(unit, (ButtonConfig) view.getTag());
                    return;
                }

                final ButtonConfig btnConfig = (ButtonConfig) view.getTag();
                final int btn = btnConfig.getIndex();
                final ButtonAssignment button = unit.getSwitchConfig().findButton(btn, false);

                // The action menu lists scene, group and unit, optionally the firmware unit
                // element, then all units and, on site-bound networks, the two resume-automation
                // actions. Clear appears only when the button has a target or controls all units.
                UiUtils.closeMenus(page, getCasa(), getParentPopup());
                final ActionMenuFragment popup = ActionMenuFragment.newInstance(getCasa());
                addActionItem(popup, R.string.btn_controlScene, button, ButtonAction.ButtonActionControlScene);
                addActionItem(popup, R.string.btn_controlGroup, button, ButtonAction.ButtonActionControlGroup);
                addActionItem(popup, R.string.btn_controlLamp, button, ButtonAction.ButtonActionControlUnit);

                if (unit.getOwner().hasFirmwareElements()) {
                    // Firmware-based control of unit elements is supported.
                    addActionItem(popup, R.string.btn_controlLampElement, button, ButtonAction.ButtonActionControlUnitElementFirmware);
                }

                addActionItem(popup, R.string.btn_controlAllLamps, button, ButtonAction.ButtonActionControlAllUnits);

                if (unit.getOwner().isSiteBound()) {
                    // Automation-specific commands apply only to site-bound networks.
                    addActionItem(popup, R.string.pushButton_config17_title, button, ButtonAction.ButtonActionControlResumeAutomation);
                    addActionItem(popup, R.string.pushButton_config18_title, button, ButtonAction.ButtonActionControlResumeAutomationGroup);
                }

                if (button != null && (button.getTarget() != null || button.getAction() == ButtonAction.ButtonActionControlAllUnits)) {
                    // Erase existing button assignment.
                    popup.addItem(R.string.btn_clearMode, this);
                }

                // Remembering the button lets the next click, the chosen menu item, be applied to
                // it below.
                selectedButton = btnConfig;
                view.setSelected(true);

                CasaLog.info("view=" + view + " selected");
                popup.showMenu(this, "ConfigureSwitch", view);
                return;
            }

            // Handles the menu item chosen for selectedButton. The button is deselected before
            // anything else, so the choice applies to it only once.
            if (selectedButton != null) {
                // Configure one of the switch's buttons.
                final ButtonConfig btn = selectedButton;

                // Deselect the button view.
                selectedButton = null;
                final View target = page != null ? page.findViewWithTag(btn) : null;
                if (target != null) {
                    target.setSelected(false);
                }

                final int action = view.getId();

                // Clear all assignments for the button.
                if (action == R.string.btn_clearMode) {
                    clearButtonAction(btn);
                    return;
                }

                // The current target, if any, becomes the preselection for the chooser pages.
                final List<ActionTarget> selection = new ArrayList<ActionTarget>();
                final SwitchConfig config = unit.getSwitchConfig();
                final ButtonAssignment assignment = config.findButton(btn.getIndex(), false);
                if (assignment != null) {
                    final Object currentSelection = assignment.getTarget();
                    if (currentSelection instanceof ActionTarget) {
                        selection.add((ActionTarget) currentSelection);
                    }
                }

                // Select all lamps.
                if (action == R.string.btn_controlAllLamps) {
                    // Direct actions create the assignment if needed and skip the chooser; the
                    // all-units action targets the owner network.
                    final ButtonAssignment specified = config.findButton(btn.getIndex(), true);
                    specified.setTarget(unit.getOwner(), ButtonAction.ButtonActionControlAllUnits);

                    refreshButton(btn);
                    return;
                }

                // Select resume automation action.
                if (action == R.string.pushButton_config17_title) {
                    final ButtonAssignment specified = config.findButton(btn.getIndex(), true);
                    specified.setTarget(null, ButtonAction.ButtonActionControlResumeAutomation);

                    refreshButton(btn);
                    return;
                }

                // Select unit.
                if (action == R.string.btn_controlLamp) {
                    // Unit control goes through the unit grid instead of the list chooser.
                    pickUnitForSwitch(selection, btn);
                    return;
                }

                final List<ActionTarget> choices = new ArrayList<ActionTarget>();
                final ButtonAction actionCode;

                if (action == R.string.btn_controlScene) {
                    actionCode = ButtonAction.ButtonActionControlScene;

                    // Collect choices.
                    for (final Scene2 scene : unit.getOwner().getSortedScenes(true)) {
                        // Ignore scenes whose members are all hue devices.
                        boolean ignore = false;
                        final List<SceneMember> members = scene.getMembers();
                        // Scenes without members are kept; a scene is dropped only if every
                        // member's fixture has a hue id above 0.
                        if (members != null && members.size() > 0) {
                            ignore = true;
                            for (final SceneMember member : scene.getMembers()) {
                                if (member.getFixture().getHueId() <= 0) {
                                    ignore = false;
                                    break;
                                }
                            }
                        }

                        if (!ignore) {
                            choices.add(scene);
                        }
                    }

                    // Switching to another action type drops the old target from the preselection.
                    if (assignment != null && assignment.getAction() != actionCode) {
                        // Cleanup the selection.
                        selection.clear();
                    }
                } else if (action == R.string.btn_controlLamp) {
                    actionCode = ButtonAction.ButtonActionControlUnit;

                    // Collect choices.
                    for (final Unit ctrl : unit.getOwner().getUnitList()) {
                        if (ctrl.getHueId() <= 0 && ctrl.hasLevelControl()) {
                            choices.add(ctrl);
                        }
                    }

                    if (assignment != null && assignment.getAction() != actionCode) {
                        // Cleanup the selection.
                        selection.clear();
                    }
                } else if (action == R.string.btn_controlGroup || action == R.string.pushButton_config18_title) {
                    actionCode = action == R.string.btn_controlGroup ? ButtonAction.ButtonActionControlGroup : ButtonAction.ButtonActionControlResumeAutomationGroup;

                    // Collect all groups that have non-hue devices.
                    for (Cell cell : unit.getOwner().getCellList()) {
                        // Collect unit cells.
                        boolean hueOnly = true;
                        // A group qualifies when at least one direct child is a unit cell with hue
                        // id 0 or less, so empty groups are left out. The same list serves both
                        // group control and resume-automation group.
                        for (Cell c : cell.copyChildList()) {
                            if (c.getCellType() == CellType.CellTypeUnit && c.getUnit().getHueId() <= 0) {
                                hueOnly = false;
                                break;
                            }
                        }

                        if (!hueOnly) {
                            choices.add(cell);
                        }
                    }

                    if (assignment != null && assignment.getAction() != actionCode) {
                        // Cleanup the selection.
                        selection.clear();
                    }
                } else if (action == R.string.btn_controlLampElement) {
                    actionCode = ButtonAction.ButtonActionControlUnitElementFirmware;

                    // For element control the selection is always rebuilt. The previous unit
                    // element is restored only when the old assignment referenced an element of a
                    // unit, and findControlByIndex returned a control for the stored index.
                    selection.clear();
                    Unit preset = null;
                    FixtureControl ctrl = null;
                    // The stored action code supplies the element index; an element action with
                    // index 1, for example, restores the unit's control found for index 1.
                    if (assignment != null && assignment.getAction() != null && assignment.getActionCode().isUnitElement() && assignment.getTarget() instanceof Unit) {
                        preset = (Unit) assignment.getTarget();
                        final int index = assignment.getActionCode().getIndex();
                        ctrl = preset.getFixture().findControlByIndex(index);
                    }

                    final UnitElementTarget lastControl = preset != null && ctrl != null ? new UnitElementTarget(preset, ctrl) : null;

                    // Collect choices.
                    UnitElementTarget.collectTargets(unit.getOwner(), lastControl, choices);

                    // Restore previous selection if any.
                    if (lastControl != null) {
                        selection.add(lastControl);
                    }
                } else {
                    actionCode = ButtonAction.ButtonActionNone;
                }

                // With no choices, for example a network whose groups hold only hue units, no
                // chooser opens and the assignment stays as it was.
                if (choices.size() > 0) {
                    final SceneSelectPage page1 = (SceneSelectPage) getCasa().getUi().showPage("SceneSelectPage", SceneSelectPage.class, true, true, getParentPopup(), null, null);
                    final ItemListCallback callback2 = new SceneSelectionCallback(this, config, btn, actionCode);
                    page1.setData(choices, selection, SceneSelectMode.SceneSelectModeSingle, false, false, callback2);
                }
            }

            // Mode menu items: Edit opens the mode and Clear resets it. A Clear chosen for a
            // switch button already returned above, so it never reaches this test while a button
            // was selected.
            if (editingMode != null) {
                if (view.getId() == R.string.btn_edit) {
                    editMode(editingMode);
                    return;
                }
                if (view.getId() == R.string.btn_clearMode) {
                    toggleModeTag(editingMode);
                }
            }

            // Handle parameter change click.
            if (view.getTag() instanceof Parameter) {
                final Parameter param = (Parameter) view.getTag();

                // Read-only parameters are not edited; the click hands the parameter and unit to
                // the gateway manager's onUnitUpdate.
                if (param.getDirection() == ParameterDirection.ParameterDirectionRead) {
                    // Read-only parameter.
                    unit.getOwner().getGatewayManager().onUnitUpdate(param, unit);
                    return;
                }

                final boolean isScene = (param.getValueType() == ParameterValueType.ParameterValueTypeScene);
                final boolean isGroup = (param.getValueType() == ParameterValueType.ParameterValueTypeGroup);
                final List options = param.getOptions();
                String text = parameterText(param);

                // Option lists, scene or group ids, and free numbers each get their own editor,
                // and the current value preselects the matching option or object.
                if (options != null && options.size() > 0) {
                    final SceneSelectPage page1 = (SceneSelectPage) getCasa().getUi().showPage("OptionSelectPage", SceneSelectPage.class, true, true, getParentPopup(), null, null);
                    final List selection = new ArrayList();

                    final ParameterOption option = param.findOption(text);
                    if (option != null) {
                        selection.add(option);
                    }

                    page1.setData(options, selection, SceneSelectMode.SceneSelectModeSingle, false, false, new OptionSelectListener(this, param));
                } else if (isScene || isGroup) {
                    final SceneSelectPage page1 = (SceneSelectPage) getCasa().getUi().showPage(isScene ? "SceneSelectPage" : "GroupSelectPage", SceneSelectPage.class, true, true, getParentPopup(), null, null);
                    final List selection = new ArrayList();

                    final int objectId = UiUtils.parseIntOrDefault(text, 10);
                    final ActionTarget obj = isScene ? unit.getOwner().findSceneById(objectId) : unit.getOwner().findCellById(objectId);
                    if (obj != null) {
                        selection.add(obj);
                    }

                    final List choices = isScene ? unit.getOwner().getSortedScenes(true) : unit.getOwner().getCellList();
                    final ItemListCallback callback2 = new SelectionListener2(this, isScene, param);

                    page1.setData(choices, selection, SceneSelectMode.SceneOrUnitSelectModeSingle, false, false, callback2);
                } else {
                    // Query new value.
                    final View dialogView = getCasa().getLayoutInflater().inflate(R.layout.dialog_reset_with_email, null);
                    final EditText valueInput = (EditText) dialogView.findViewById(R.id.resetemail);

                    // The dialog accepts signed decimal numbers. ConfirmTextClickListener applies
                    // the typed text, and the prompt shows the parameter's min to max range with
                    // its unit.
                    valueInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_SIGNED | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    valueInput.setSingleLine();
                    valueInput.getBackground().setColorFilter(UiUtils.tintFilter);
                    valueInput.setText(text);

                    final String prompt = UiUtils.formatText(getCasa(), R.string.lamp_parameters_enterValue, new Object[]{param.getName()});
                    final String range = UiUtils.formatText(getCasa(), R.string.lamp_parameters_fromToRange, new Object[]{param.getMinValue(), param.getMaxValue()});
                    final androidx.appcompat.app.AlertDialog.Builder builder = UiUtils.buildDialog(getCasa(), -1, prompt, -1, param.withUnit(range), R.string.btn_ok, new ConfirmTextClickListener(this, valueInput, param), R.string.btn_cancel, null);
                    builder.setView(dialogView);
                    UiUtils.showDialog(getCasa(), "changeParameterValue", builder, true);
                }
            }
            return;
        }

        // Display icon menu.
        final ActionMenuFragment popup = ActionMenuFragment.newInstance(getCasa());
        // The icon menu offers appearance selection when the fixture has appearances, the camera
        // when one exists, the gallery always, and delete only when there is a custom bitmap. The
        // choices return to onClick by their string ids.
        if (unit.getFixture().hasAppearances()) {
            popup.addItem(R.string.lamp_selectAppearance, this);
        }

        if (getCasa().hasCamera()) {
            popup.addItem(R.string.lamp_useCamera, this);
        }

        popup.addItem(R.string.lamp_useGallery, this);
        if (unit.getCustomBitmap() != null) {
            popup.addItem(R.string.lamp_deleteIcon, this);
        }

        popup.showMenu(this, "LampIcon", view);
    }

    @Override
    public boolean onEditorAction(final TextView view, final int action, final KeyEvent key) {
        // Saves only edits made in the name field, then updates the title. Returning false leaves
        // the event unconsumed for normal IME handling.
        if (view == nameEdit && textEdited && nameEdit != null && unit != null) {
            unit.setName(nameEdit.getText().toString());

            final PageActionBar bar = getActionBarHelper();
            if (bar != null) {
                bar.setTitleText(unit.name());
            }
        }

        return false;
    }

    @Override
    public boolean onLongClick(final View view) {
        // A long press on a mode label opens its menu and consumes the event; other long presses
        // are not handled.
        if (view.getTag() instanceof Scene) {
            final TextView modeName = (TextView) view;

            showModeMenu(modeName);
            return true;
        }

        return false;
    }

    @Override
    public void onTextChanged(final CharSequence seq, final int start, final int before, final int count) {
    }

    /**
     * Display help bubbles on top of corresponding views.
     */
    @Override
    public void refresh() {
        final HelpFragment page = HelpFragment.newInstance(getCasa(), getParentPopup());

        // Luminaire mode adds its modes and info items and falls through to the sensor items.
        // Switch mode lists the button, battery, info, faceplate and beacon help. Other modes show
        // empty help.
        switch (mode) {
            case UnitPageModeLuminaire:
                if (unit.getFixture().hasModes()) {
                    page.addIconItem(R.drawable.icon_lamp, R.string.help_lamp_modes, UiUtils.helpIconFilter);
                }
                page.addIconItem(R.drawable.icon_info, R.string.help_lamp_info, UiUtils.helpIconFilter);
                // Fall through!

            case UnitPageModeSensor:
                if (unit.getFixture().hasSmartSwitch()) {
                    page.addIconItem(R.drawable.icon_wallswitch, R.string.help_lamp_smartSwitch, UiUtils.helpIconFilter);
                }
                if (unit.getFixture().hasPushButton()) {
                    page.addIconItem(R.drawable.icon_wallswitch, R.string.help_lamp_pushButton, UiUtils.helpIconFilter);
                }
                if (unit.getFixture().hasPresenceSensor()) {
                    page.addIconItem(R.drawable.icon_presence, R.string.help_lamp_presenceSensor, UiUtils.helpIconFilter);
                }
                // The startup item needs luminaire mode, since sensor mode also reaches this
                // point.
                if (mode == UnitPageMode.UnitPageModeLuminaire && unit.getFixture().hasStartupState()) {
                    page.addIconItem(R.drawable.icon_default_mode, R.string.help_lamp_startupState, UiUtils.helpIconFilter);
                }
                if (unit.hasUsableAddress() && getCasa().getDomain().isBeaconEnabled()) {
                    page.addIconItem(R.drawable.icon_signal, R.string.help_lamp_beacon, UiUtils.helpIconFilter);
                }

                // Mirrors the busy part of canUnpair.
                if (unit.getDevice() != null && unit.getDevice().isBusy()) {
                    page.addIconItem(R.drawable.icon_delete, R.string.help_lamp_unpair, UiUtils.helpIconFilter);
                }
                break;

            case UnitPageModeSwitch:
                page.addIconItem(R.drawable.icon_switch_button, R.string.help_switches_button, UiUtils.helpIconFilter);

                if (unit.getFixture().getBatteryControl() != null) {
                    page.addIconItem(R.drawable.icon_battery_full, R.string.help_switches_battery, UiUtils.helpIconFilter);
                }

                page.addIconItem(R.drawable.icon_info, R.string.help_lamp_info, UiUtils.helpIconFilter);
                if (unit.getFixture().isProfileFixtureId()) {
                    page.addIconItem(R.drawable.icon_wallswitch, R.string.help_switches_faceplate, UiUtils.helpIconFilter);
                }
                if (unit.hasUsableAddress() && getCasa().getDomain().isBeaconEnabled()) {
                    page.addIconItem(R.drawable.icon_signal, R.string.help_lamp_beacon, UiUtils.helpIconFilter);
                }
                break;

            default:
                break;
        }

        page.show(getCasa().fragmentManager(), "LampPageHelp");
    }

    @Override
    public String toString() {
        return "UnitPage: ";
    }
}
