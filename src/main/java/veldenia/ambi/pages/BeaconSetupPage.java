/*
 * Lets the user edit iBeacon settings either for one unit or, when no unit is given, for the whole
 * network's shared settings. setTarget must run first: it copies the stored beacon so edits stay
 * local, and onSetup then fills and wires the views inside the layout that createChildView
 * inflates. Field edits, toggles and picker results change only the local copy and mark the page
 * changed; "done" writes a fresh copy back to the unit or to the network settings. For a unit,
 * calibration polls every 500 ms through run() and stores the averaged signal strength as the
 * measured power.
 */
package veldenia.ambi.pages;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import veldenia.ambi.model.ActionTarget;
import veldenia.ambi.model.Beacon;
import veldenia.ambi.model.BeaconTxPower;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Scene2;
import veldenia.ambi.model.Unit;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

/**
 * The page is itself the click, text, editor-action and Runnable target, so one instance serves
 * every wired view and the calibration ticks.
 */
public class BeaconSetupPage extends PopupFragment implements View.OnClickListener, TextWatcher, TextView.OnEditorActionListener, Runnable {
    private Network2 network;
    private Unit device;
    private ViewGroup rootView;
    private EditText uuidField;
    private EditText majorField;
    private EditText minorField;
    private EditText powerField;
    private TextView enabledLampsText;
    private TextView sceneText;
    private TextView distanceText;
    /**
     * Working copy that is edited in place and copied again on save, so the stored model does not
     * change until "done".
     */
    Beacon beacon;
    /**
     * Set by any edit; updateNavigation uses it to decide whether "done" starts out enabled.
     */
    boolean changed;
    private Timer calibrationTimer;
    TimerTask calibrationTask;
    boolean calibrationRunning;
    /**
     * Counts calibration ticks from 0; run() stops the timer once this reaches 21.
     */
    private int calibrationTicks;

    /**
     * Wraps one transmit power level so it can be listed as an entry in the selection page.
     */
    class TxPowerOption implements ActionTarget {
        final BeaconTxPower txPower;

        TxPowerOption(BeaconTxPower txPower) {
            this.txPower = txPower;
        }

        @Override
        public String getLabel() {
            // The undefined level has no dBm label and returns null here; every other level shows
            // its dBm label.
            return this.txPower != BeaconTxPower.BeaconTxPowerUndefined ? this.txPower.getDbmLabel() : null;
        }

        @Override
        public int getType() {
            return 0;
        }

        @Override
        public Bitmap getImage() {
            return null;
        }

        @Override
        public String name() {
            // The undefined level shows the "use default" text, so picking it means inheriting the
            // network value; other levels show their range label.
            return this.txPower == BeaconTxPower.BeaconTxPowerUndefined ? UiUtils.getStringRes(getCasa(), R.string.btn_useDefault) : this.txPower.getRangeLabel();
        }
    }

    @Override
    public String toString() {
        return "BeaconSetupPage: ";
    }

    /**
     * Must run before onSetup, which reads beacon and device. A null device selects the
     * network-wide beacon from the settings.
     */
    public void setTarget(Network2 network, Unit device) {
        this.network = network;
        this.device = device;
        Beacon beacon = this.device != null ? this.device.getBeacon() : this.network.getOrCreateSettings().getBeacon();
        if (beacon != null) {
            // Copied so that later edits do not touch the unit or settings until saveChanges.
            this.beacon = beacon.copy();
        }
        if (this.beacon == null) {
            this.beacon = new Beacon();
            // Only the network page gets default values when nothing is stored; a unit without a
            // beacon starts from a blank Beacon, so its fields stay empty and show the network
            // values as hints.
            if (this.device == null) {
                this.beacon.setUuid("E32E691C-CA5A-4145-A322-F00A08216417");
                this.beacon.setMajor(100);
                this.beacon.setMinor(0);
                this.beacon.setTxPower(BeaconTxPower.BeaconTxPowerUndefined);
                this.beacon.setMeasuredPower(-75);
            }
        }
        this.changed = false;
    }

    private void refreshView() {
        UiUtils.setupActionBar(this.rootView, getCasa(), getParentPopup());
        UiUtils.setupActionBar(getCasa(), getParentPopup(), this);
    }

    /**
     * An empty or non-numeric field gives 0, the same value formatValue turns back into an empty
     * field; "12a" also reads as 0.
     */
    private int readInt(EditText field) {
        int value = 0;
        try {
            value = Integer.parseInt(field.getText().toString());
        } catch (NumberFormatException e) {
        }
        return value;
    }

    private void cancelChanges() {
        refreshView();
    }

    /**
     * Major, minor and measured power are read for both targets, but the UUID only on the network
     * page, whose UUID row is the only one shown.
     */
    private void saveChanges() {
        beacon.setMajor(readInt(this.majorField));
        beacon.setMinor(readInt(this.minorField));
        beacon.setMeasuredPower(readInt(this.powerField));
        if (this.device != null) {
            this.device.setBeacon(this.beacon.copy());
        } else {
            String beaconUuid = this.uuidField.getText().toString().trim();
            // A field that is blank after trimming clears the UUID to null rather than storing an
            // empty string.
            if (beaconUuid.length() > 0) {
                this.beacon.setUuid(beaconUuid);
            } else {
                this.beacon.setUuid(null);
            }
            // A copy is stored, so further edits on this page do not reach the saved settings.
            this.network.getOrCreateSettings().setBeacon(this.beacon.copy());
        }
        refreshView();
    }

    private void toggleEnabled() {
        this.beacon.setEnabled(!this.beacon.isEnabled());
        ToggleButton toggle = (ToggleButton) this.rootView.findViewById(R.id.beacon_enabled_toggle);
        toggle.setChecked(this.beacon.isEnabled());
        // Any toggle counts as a change and enables "done".
        updateButtons(true);
        this.changed = true;
    }

    /**
     * Writes straight to every unit that has a usable address and already has a beacon, without
     * waiting for "done"; units with no beacon are left alone.
     */
    private void disableAllLamps() {
        for (Unit unit : this.network.copyUnits()) {
            if (unit.hasUsableAddress()) {
                Beacon beacon = unit.getBeacon();
                if (beacon != null) {
                    Beacon beacon2 = beacon.copy();
                    beacon2.setEnabled(false);
                    unit.setBeacon(beacon2);
                }
            }
        }
        updateLabels();
    }

    private void enableAllLamps() {
        for (Unit unit : this.network.copyUnits()) {
            if (unit.hasUsableAddress()) {
                Beacon beacon = unit.getBeacon();
                // Unlike disabling, enabling gives a new Beacon to units that had none, so every
                // addressed unit ends up enabled.
                Beacon beacon2 = beacon != null ? beacon.copy() : new Beacon();
                beacon2.setEnabled(true);
                unit.setBeacon(beacon2);
            }
        }
        updateLabels();
    }

    /**
     * Only valid on the unit page, since it dereferences device. The reset and stopTimer come
     * first because startTimer does nothing while an old timer still exists.
     */
    final void startCalibration() {
        this.calibrationTicks = 0;
        stopTimer();
        this.device.getOwner().getGatewayManager().getBluetoothGateway().onPacketReceived(this.beacon.getTxPower(), this.device, 15);
        getCasa().getUi().getSyncFeedback().showProgress(UiUtils.getStringRes(getCasa(), R.string.beacon_calibrationInProgress), 0.0f);
        getCasa().getBluetoothConnector().setScanTarget(this.device.getDevice());
        startTimer();
    }

    /**
     * 0 is shown as an empty field so that a unit field can show the network value as a hint;
     * readInt maps it back to 0.
     */
    private String formatValue(int value) {
        return value != 0 ? Integer.toString(value) : "";
    }

    private void startTimer() {
        // Guards against a second timer when calibration is already scheduled.
        if (this.calibrationTimer != null) {
            return;
        }
        this.calibrationTimer = new Timer();
        this.calibrationTask = new DelayedRunTask(this);
        // No initial delay and a 500 ms period, so tick 21 lands about 10 s after the start.
        this.calibrationTimer.schedule(this.calibrationTask, 0L, 500L);
    }

    /**
     * Both task and timer are cancelled and nulled; a cancelled java.util.Timer cannot schedule
     * again, so startTimer has to build a new one.
     */
    private void stopTimer() {
        if (this.calibrationTask != null) {
            this.calibrationTask.cancel();
            this.calibrationTask = null;
        }
        if (this.calibrationTimer != null) {
            this.calibrationTimer.purge();
            this.calibrationTimer.cancel();
            this.calibrationTimer = null;
        }
        this.calibrationRunning = false;
    }

    private void updateLabels() {
        // Shows the two network counts as "sensor/nearby", e.g. 3 and 5 give "3/5".
        this.enabledLampsText.setText(String.format(Locale.US, "%d/%d", Integer.valueOf(this.network.countSensorUnits()), Integer.valueOf(this.network.countNearbyUnits())));
        this.sceneText.setText(this.beacon.getScene() != null ? this.beacon.getScene().name() : "");
        // On the network page, or when the unit sets its own power, that power is shown as is.
        if (this.device == null || this.beacon.getTxPower() != BeaconTxPower.BeaconTxPowerUndefined) {
            this.distanceText.setText(this.beacon.getTxPower().describe());
            this.distanceText.setTextColor(-16777216);
            return;
        }
        // A unit with an undefined power shows the network's power in light gray as an inherited
        // value; with no network beacon it describes the undefined level.
        Beacon settingBeacon = this.network.getOrCreateSettings().getBeacon();
        this.distanceText.setText((settingBeacon != null ? settingBeacon.getTxPower() : BeaconTxPower.BeaconTxPowerUndefined).describe());
        this.distanceText.setTextColor(UiUtils.resourcesOf(getCasa()).getColor(R.color.lightgray));
    }

    private void updateButtons(boolean enableDone) {
        PageActionBar bar = getActionBarHelper();
        if (bar != null) {
            // The tag "done" here is what onClick compares to route this button to saveChanges.
            bar.setRight(UiUtils.getStringRes(getCasa(), R.string.btn_done_android), "done", null, this, Boolean.valueOf(enableDone));
        }
    }

    @Override
    void onSetup() {
        // rootView is set only by createChildView, so nothing is wired before the layout exists.
        ViewGroup view = this.rootView;
        if( view == null )
            return;
        // The network page shows the UUID and lamp-control rows, the unit page only the
        // calibration row.
        if( this.device == null) {
            view.findViewById(R.id.beacon_uuid_holder).setVisibility(View.VISIBLE);
            view.findViewById(R.id.beacon_control_holder).setVisibility(View.VISIBLE);
            view.findViewById(R.id.beacon_calibrate_holder).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.beacon_uuid_holder).setVisibility(View.GONE);
            view.findViewById(R.id.beacon_control_holder).setVisibility(View.GONE);
            view.findViewById(R.id.beacon_calibrate_holder).setVisibility(View.VISIBLE);
        }

        uuidField = (EditText) view.findViewById(R.id.beacon_uuid);
        majorField = (EditText) view.findViewById(R.id.beacon_major);
        minorField = (EditText) view.findViewById(R.id.beacon_minor);
        powerField = (EditText) view.findViewById(R.id.beacon_power);
        uuidField.setText(this.beacon.getUuid());
        majorField.setText(formatValue(this.beacon.getMajor()));
        minorField.setText(formatValue(this.beacon.getMinor()));
        powerField.setText(formatValue(this.beacon.getMeasuredPower()));
        if (this.device != null) {
            Beacon settingBeacon = this.network.getOrCreateSettings().getBeacon();
            if (settingBeacon != null) {
                // Empty unit fields then show the network's major, minor and power as gray hints.
                majorField.setHint(Integer.toString(settingBeacon.getMajor()));
                minorField.setHint(Integer.toString(settingBeacon.getMinor()));
                powerField.setHint(Integer.toString(settingBeacon.getMeasuredPower()));
            }
            View line = view.findViewById(R.id.control_footer);
            line.setVisibility(View.VISIBLE);
            // Shows the control footer and hides the view that directly follows it in the layout.
            view.getChildAt(view.indexOfChild(line) + 1).setVisibility(View.GONE);
        }

        TextView fw = (TextView) view.findViewById(R.id.beacon_common_footer);
        // The unit page shows a different footer text from the network page.
        fw.setText(this.device == null ? R.string.beacon_commonFooter : R.string.beacon_commonFooterOverwrite);

        View enabled = view.findViewById(R.id.beacon_enabled);
        ToggleButton enabledToggle = (ToggleButton) view.findViewById(R.id.beacon_enabled_toggle);
        enabledToggle.setChecked(this.beacon.isEnabled());
        enabled.setEnabled(true);
        enabled.setOnClickListener(this);
        enabledToggle.setOnCheckedChangeListener(new CheckChangeListener2(this, enabled));
        UiUtils.setupField(getCasa(), this.uuidField);
        UiUtils.setupField(getCasa(), this.majorField);
        UiUtils.setupField(getCasa(), this.minorField);
        UiUtils.setupField(getCasa(), this.powerField);
        // Text watchers go on after the initial setText calls, so filling the fields does not mark
        // the page changed.
        this.uuidField.addTextChangedListener(this);
        this.majorField.addTextChangedListener(this);
        this.minorField.addTextChangedListener(this);
        this.powerField.addTextChangedListener(this);
        this.uuidField.setOnEditorActionListener(this);
        this.majorField.setOnEditorActionListener(this);
        this.minorField.setOnEditorActionListener(this);
        this.powerField.setOnEditorActionListener(this);


        view.findViewById(R.id.beacon_disableAll).setOnClickListener(this);
        view.findViewById(R.id.beacon_enableAll).setOnClickListener(this);
        view.findViewById(R.id.beacon_calibrate).setOnClickListener(this);

        View scene = view.findViewById(R.id.beacon_scene);
        scene.setOnClickListener(this);
        scene.setOnLongClickListener(new BeaconLongClickListener(this));
        view.findViewById(R.id.beacon_distance).setOnClickListener(this);

        enabledLampsText = (TextView) view.findViewById(R.id.beacon_enabledLamps);
        sceneText = (TextView) view.findViewById(R.id.beacon_scene_cur);
        distanceText = (TextView) view.findViewById(R.id.beacon_distance_cur);
        // Fills the counts, scene and distance labels from the current copy.
        updateLabels();
    }

    private void showCalibrateDialog() {
        // The Start button is wired to a CalibrateListener for this page; Cancel has no listener.
        UiUtils.showDialog(getCasa(), "calibrate", R.string.beacon_calibrationInfo, R.string.btn_start, new CalibrateListener(this), R.string.btn_cancel, null);
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any keystroke in the four fields enables "done" and marks the page changed.
        updateButtons(true);
        this.changed = true;
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        CasaLog.info(this + "onCreateView");
        View view = inflater.inflate(R.layout.beacon_page, container, false);
        // The layout is wrapped in a ScrollView, but rootView keeps the inflated layout so onSetup
        // searches inside it.
        ScrollView scroller = new ScrollView(getCasa());
        scroller.setBackgroundColor(UiUtils.resourcesOf(getCasa()).getColor(R.color.lightbackground));
        scroller.addView(view);
        this.rootView = (ViewGroup) view;
        UiUtils.setupEditors(getCasa(), view, (TextView.OnEditorActionListener) this);
        return scroller;
    }

    @Override
    public boolean updateNavigation(boolean navigate) {
        // If the base class declines, the action bar is left untouched.
        if (!super.updateNavigation(navigate)) {
            return false;
        }
        PageActionBar bar = getActionBarHelper();
        if (bar != null) {
            bar.clearAll(false);
            bar.setTitleText("iBeacon");
            // The "cancel" tag routes this button to cancelChanges in onClick.
            bar.setLeft(UiUtils.getStringRes(getCasa(), R.string.btn_cancel), "cancel", null, this, true);
        }
        // "done" starts out enabled only if edits were already made.
        updateButtons(this.changed);
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.beacon_enabled) {
            toggleEnabled();
        } else if (v.getId() == R.id.beacon_enableAll) {
            enableAllLamps();
        } else if (v.getId() == R.id.beacon_disableAll) {
            disableAllLamps();
        } else if (v.getId() == R.id.beacon_calibrate) {
            showCalibrateDialog();
        } else if (v.getId() == R.id.beacon_scene) {
            SceneSelectPage pg = (SceneSelectPage) getCasa().getUi().showPage("SceneSelectPage", SceneSelectPage.class, true, true, getParentPopup(), null, null);
            List<Scene2> scenes = this.network.getSceneList();
            // Preselects the current scene if one is set; single mode allows one choice.
            List selection = new ArrayList<>();
            if (this.beacon.getScene() != null) {
                selection.add(this.beacon.getScene());
            }
            pg.setData(scenes, selection, SceneSelectMode.SceneSelectModeSingle, false, false, new SelectionListener(this));
        } else if (v.getId() == R.id.beacon_distance) {
            SceneSelectPage pg = (SceneSelectPage) getCasa().getUi().showPage("TxSelectPage", SceneSelectPage.class, true, true, getParentPopup(), null, null);
            List<ActionTarget> targets = new ArrayList<>();
            List<ActionTarget> selection = new ArrayList<>();
            for (BeaconTxPower txPower : BeaconTxPower.values()) {
                // The undefined (inherit) level is offered only on a unit page; the network page
                // must pick a real power.
                if (this.device != null || txPower != BeaconTxPower.BeaconTxPowerUndefined) {
                    TxPowerOption txPowerOption = new TxPowerOption(txPower);
                    targets.add(txPowerOption);
                    if (this.beacon.getTxPower() == txPower) {
                        selection.add(txPowerOption);
                    }
                }
            }
            pg.setData(targets, selection, SceneSelectMode.SceneSelectModeSingle, false, false, new OwnerSelectionListener(this));
            pg.setFooterText(UiUtils.getStringRes(getCasa(), R.string.beacon_commonDistanceFooter));
        } else if (v.getId() == R.string.btn_delete) {
            this.beacon.setScene(null);
            this.changed = true;
            updateLabels();
            updateButtons(true);
        } else if (v.getTag() == "cancel") {
            cancelChanges();
        } else if (v.getTag() == "done") {
            saveChanges();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning false leaves the default editor action handling in place.
        return false;
    }

    @Override
    public void run() {
        // Progress is ticks/20: tick 10 reports 0.5 and tick 20 reports 1.0, and tick 21 ends the
        // calibration.
        this.calibrationTicks++;
        getCasa().getUi().getSyncFeedback().showProgress(UiUtils.getStringRes(getCasa(), R.string.beacon_calibrationInProgress), UiUtils.toProgress(((float) this.calibrationTicks) / 20.0f));
        if (this.calibrationTicks >= 21) {
            stopTimer();
            getCasa().getUi().getSyncFeedback().hideAfter(0, null);
            // The measured power comes from the connector's averaged RSSI and is also written into
            // the power field.
            this.beacon.setMeasuredPower(getCasa().getBluetoothConnector().averageRssi());
            this.powerField.setText(String.format(Locale.US, "%d", Integer.valueOf(this.beacon.getMeasuredPower())));
        }
        this.calibrationRunning = false;
    }
}
