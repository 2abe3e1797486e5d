/*
 * Runs the pairing of one Bluetooth gateway device at a time into a network, choosing the device
 * from a filtered, sorted list of nearby devices. loadDevices builds that list and picks the
 * current device through setNearest, and the user then edits its name, profile, appearance and
 * group. Settings are kept per device in entries: pushEntry saves the form whenever the device
 * changes and popEntry restores it. Pressing add calls startPairing repeatedly, first running a
 * firmware update if a profile is set, then sending the network assignment, while finishPairing
 * applies the name and appearance to the resulting unit. setNetwork must run before the view is
 * used, because updateView, onClick and the compatibility filter all need the network.
 */
package veldenia.ambi.pages;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import veldenia.ambi.connection.GatewayInfo;
import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.gateway.bluetooth.CompatibilityStatus;
import veldenia.ambi.gateway.bluetooth.LevelListener;
import veldenia.ambi.gateway.bluetooth.UpdateProcess;
import veldenia.ambi.gateway.bluetooth.UpdateState;
import veldenia.ambi.model.Cell;
import veldenia.ambi.model.CellType;
import veldenia.ambi.model.Fixture;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Unit;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The "Pairing" dialog for new luminaires.
 */
@SuppressWarnings("FieldCanBeLocal")
public class PairingPage extends PopupFragment implements View.OnClickListener, LevelListener, Runnable
{
    /**
     * Firmware update currently running; created in startUpdate and stopped and cleared on success
     * or in onStop.
     */
    UpdateProcess updater;
    /**
     * Profile chosen for the current device; while it is non-null, startPairing runs a firmware
     * update instead of the network assignment.
     */
    Fixture profile;
    /**
     * Appearance chosen for the current device; finishPairing applies it to the paired unit as an
     * override.
     */
    Fixture appearance;
    /**
     * Group the device will be assigned to; null means no group, and it may be a Cell made by
     * selectOrCreateGroup that exists only in the groups list.
     */
    private Cell group;
    /**
     * Last known name text; setEnteredName writes it into nameField and readEnteredName copies it
     * back from the field.
     */
    private String enteredName;
    /**
     * Device shown on the page; it is only assigned inside setNearest, so device commands are sent
     * and its entry is restored on every change.
     */
    GatewayInfo nearest;
    /**
     * Device loadDevices should keep selected if it is still in the rebuilt list; null lets the
     * first sorted device win.
     */
    GatewayInfo lastNearest;
    /**
     * Devices that passed every filter in loadDevices, rebuilt there while holding this list's
     * lock.
     */
    private final ArrayList<GatewayInfo> nearbyDevices = new ArrayList<>();
    /**
     * Devices the user skipped; matched by gateway model in isSkipped, and removed again by
     * selectNext.
     */
    private final ArrayList<GatewayInfo> skippedDevices = new ArrayList<>();
    /**
     * Saved form state per device, at most one per gateway model as enforced by findEntry.
     */
    private final ArrayList<Entry> entries = new ArrayList<>();
    private Timer timer;
    TimerTask pollTask;
    private DeviceCell deviceItem;
    private EditText nameField;
    BluetoothConnector connector;
    /**
     * When true, startPairing, startUpdate, finishPairing and onLevelChanged do nothing; clicking
     * add resets it to false.
     */
    boolean stopped;
    boolean scanScheduled;
    private Network2 network;
    /**
     * Non-null while pairing is in progress; the first startPairing call creates it, and
     * finishPairing or onStop dismisses it.
     */
    UiUtils.DialogHandle progressDialog;
    private DeviceFoundPage networkListener;
    /**
     * Root view returned by createChildView and reused on later calls; it is cleared when it no
     * longer matches whether devices exist.
     */
    private View cachedView;
    /**
     * Network groups plus any typed by the user, kept sorted by NetworkNameComparator.
     */
    private final ArrayList<Cell> groups = new ArrayList<>();

    /**
     * Create the dialog showing the progress of the pairing process.
     *
     * @return The created dialog.
     */
    private UiUtils.DialogHandle createProgressDialog()
    {
        // Builds the pairing progress dialog, whose only button is Cancel and is handled by
        // OverlayCancelListener.
        LayoutInflater inflater = getCasa().getLayoutInflater();
        View content = inflater.inflate(R.layout.dialog_activity, null);
        OverlayCancelListener cancelListener = new OverlayCancelListener(this);

        // The message includes enteredName, so the name must be read from the field before this
        // runs, as pushEntry does on add.
        String text = UiUtils.formatString(getCasa(), R.string.pairing_processing, enteredName, network.name());
        AlertDialog.Builder builder = UiUtils.dialogBuilder(getCasa(), -1, null, -1, text, -1, null,
                R.string.btn_cancel, cancelListener);
        builder.setView(content);
        return UiUtils.showDialog(getCasa(), "pairingActivity", builder, false);
    }

    /**
     * Leave the page if no device is selected.
     */
    private void ensureNearest()
    {
        // Used when the device list may have emptied; with no device to pair, the page removes
        // itself from navigation.
        if (nearest == null) {
            removeFromNavigation();
        }
    }

    /**
     * @return true if the nearest device can be used to pair.
     */
    private boolean isNearestUsable()
    {
        // Pairing can proceed only with a Bluetooth device whose firmware version is at least -80;
        // otherwise startPairing shows a waiting message and the timer retries.
        return nearest != null && nearest.getBluetoothDevice() != null && nearest.getFirmwareVersion() >= -80;
    }

    /**
     * Find an existing entry for a provided device. If not found, either create a new entry or return null.
     *
     * @param dev    Device for which to find an existing entry.
     * @param create If true, a new entry is created if no existing one is found.
     * @return Device entry, or null if no entry is found and "create" flag is not set.
     */
    Entry findEntry(GatewayInfo dev, boolean create)
    {
        Entry entry;
        // A null device yields null even when create is set.
        if (dev == null) {
            return null;
        }

        // Linear search by gateway model, so a newer GatewayInfo object for the same device finds
        // the same entry and replaces the stored reference.
        for (Entry e : entries) {
            entry = e;

            if (UiUtils.equal(entry.device.getGatewayModel(), dev.getGatewayModel())) {
                // keep the most recent device object
                entry.device = dev;
                return entry;
            }
        }

        if (create) {
            entry = new Entry();
            entry.device = dev;
            entries.add(entry);
            return entry;
        }

        return null;
    }

    /**
     * Create or update the group list.
     *
     * @param view      View hierarchy for this page.
     * @param createNew If true, create a new view for each group. If false, try to update existing views.
     */
    private void updateGroupList(View view, boolean createNew)
    {
        // Does nothing without a view or a device, and hides the whole group section for devices
        // whose scene is not a luminaire or driver.
        if (view == null || nearest == null) {
            return;
        }

        View container = view.findViewById(R.id.pairing_page_group_container);
        if (!nearest.getScene().isLuminaireOrDriver()) {
            container.setVisibility(View.GONE);
            return;
        }

        container.setVisibility(View.VISIBLE);
        ViewGroup list = view.findViewById(R.id.pairing_page_group);

        // A rebuild is needed only when rows change; otherwise only the check icons of the
        // existing rows are refreshed below.
        if (createNew) {
            list.removeAllViews();
            for (Cell group : groups) {
                list.addView(SceneSelectPage.createSceneItemView(getCasa(), group, this, false, true));
            }
        }

        // mutate gives this drawable its own state, so the checked color filter does not tint
        // other users of the same resource.
        Drawable checked = UiUtils.getDrawable(getCasa(), R.drawable.icon_checked).mutate();
        checked.setColorFilter(UiUtils.checkedFilter);

        Drawable unchecked = UiUtils.getDrawable(getCasa(), R.drawable.icon_arrow).mutate();

        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            ImageView image = child.findViewById(R.id.scene_list_item_checkbox);
            // Rows are tagged with their Cell, and the row whose tag is the selected group gets
            // the check icon.
            image.setImageDrawable(child.getTag() == group ? checked : unchecked);
            image.setAdjustViewBounds(true);
            image.setVisibility(View.VISIBLE);
        }

        TextView none = view.findViewById(R.id.pairing_page_no_group);
        Drawable[] drawables = none.getCompoundDrawablesRelative();
        // Index 2 of the relative drawables is the end drawable, so the no-group row shows the
        // check when group is null and the arrow otherwise.
        none.setCompoundDrawablesRelativeWithIntrinsicBounds(drawables[0], drawables[1],
                group != null ? unchecked : checked, drawables[3]);
    }

    /**
     * Select the group with the given name, creating it if it does not exist yet.
     *
     * @param name Name of the group.
     */
    void selectOrCreateGroup(String name)
    {
        // An empty name is ignored. A matching name reselects the existing group without a
        // rebuild; otherwise a new group Cell is added and the list is re-sorted and rebuilt. For
        // example, with groups A and C, entering B inserts a row between them.
        if (UiUtils.isNotEmpty(name)) {
            for (Cell cell : groups) {
                if (UiUtils.equal((Object) cell.name(), (Object) name)) {
                    group = cell;
                    updateGroupList(getView(), false);
                    return;
                }
            }

            group = new Cell(network, CellType.CellTypeGroup);
            group.setName(name);
            groups.add(group);
            sortGroups();
            updateGroupList(getView(), true);
        }
    }

    /**
     * Orders devices with DescendingValueComparator, so loadDevices falls back to index 0 of the
     * result.
     */
    static void sortDevices(List<GatewayInfo> devices)
    {
        Collections.sort(devices, new DescendingValueComparator());
    }

    /**
     * Start pairing.
     * If "nearest" device is not usable, the method changes the appearance of the progress dialog and waits for it to become usable.
     */
    private void startPairing()
    {
        // The first call only creates the dialog and starts the polling timer, and the work
        // happens on later calls such as run(). With a profile it updates firmware or waits for
        // the device. Without one, an admin, non-demo network with a connector gets the
        // assignment, and anything else shows the denied message.
        if (stopped) {
            return;
        }

        if (progressDialog == null) {
            progressDialog = createProgressDialog();
            startTimer();
        } else if (profile != null) {
            if (isNearestUsable()) {
                startUpdate();
            } else {
                showUpdateProgress();
            }
        } else if (network != null && network.isAdmin() && !network.isDemo() && connector != null) {
            if (progressDialog != null) {
                String text = UiUtils.formatString(getCasa(), R.string.pairing_processing, enteredName, network.name());
                progressDialog.setMessage(text);
            }

            // Polling stops before the assignment is sent, so later ticks do not send it again
            // while PairingCallback is pending.
            cancelTimers();

            connector.sendNetworkAssignment(nearest, network, group, true, new PairingCallback(this));
        } else {
            showMessage(R.string.pairing_denied);
        }
    }

    /**
     * Stops polling for the duration of the update, which reports through onLevelChanged; on
     * success, profile is cleared and the timer restarts, so the next startPairing takes the
     * assignment branch.
     */
    private void startUpdate()
    {
        if (stopped) {
            return;
        }

        cancelTimers();
        updater = new UpdateProcess(nearest, profile, nearest.getCompatibility(), false, false);
        updater.setListener(this);
        updater.start();
    }

    /**
     * Called when 'New group' button has been clicked. Displays a dialog to ask group name.
     */
    private void showNewGroupDialog()
    {
        View view = getCasa().getLayoutInflater().inflate(R.layout.dialog_scene_name, null);
        final EditText field = view.findViewById(R.id.scene_name);

        // Focus name and display the keyboard
        UiUtils.showKeyboard(getCasa(), field);

        // NameInputConfirmListener receives the field and handles the OK press, while Cancel
        // closes the dialog.
        NameInputConfirmListener listener = new NameInputConfirmListener(this, field);
        AlertDialog.Builder builder = UiUtils.dialogBuilder(getCasa(), -1, null, R.string.pairing_enter_group_name, null,
                R.string.btn_ok, listener, R.string.btn_cancel, null);
        builder.setView(view);
        UiUtils.showDialog(getCasa(), "groupName", builder, true);
    }

    /**
     * Find an entry for a specific device and populate its settings in the UI.
     * If no entry is found, set device name and make sure "profile" and "appearance"
     * fields are valid.
     */
    private void popEntry()
    {
        // Requires a non-null nearest, since the else branch reads its scene; setNearest calls it
        // only after assigning a device.
        CasaLog.info(this + " popEntry d=" + nearest);

        Entry entry = findEntry(nearest, false);
        if (entry != null) {
            // we have an entry -- use it to populate UI elements
            profile = entry.profile;
            appearance = entry.appearance;
            setEnteredName(entry.name);
            group = entry.group;
        } else {
            // new entry -- make sure we invalidate stale profile/appearance
            if (profile != null && !nearest.getScene().getProfiles().contains(profile.getId())) {
                profile = null;
            }

            // make sure we remove invalid appearances
            if (appearance != null && !nearest.getScene().getAppearances().contains(appearance.getId())) {
                appearance = null;
            }

            // The default name is the scene model if the scene is loaded, else the device name.
            setEnteredName(nearestName());
        }
    }

    private void sortGroups()
    {
        Collections.sort(groups, new NetworkNameComparator(this));
    }

    /**
     * Start the timer that periodically retries pairing.
     */
    private void startTimer()
    {
        // Idempotent while a timer exists; the first tick runs after 1000 ms and then every 500
        // ms.
        if (timer != null) {
            return;
        }

        timer = new Timer();
        pollTask = new UpdateTask(this);
        timer.schedule(pollTask, 1000, 500);
    }

    /**
     * Serialize entry from class variables to the entries array.
     *
     * @param switchDevice if true, reset the nearest field to null
     */
    private void pushEntry(boolean switchDevice)
    {
        // Saves the form into the current device's entry, creating it if needed, and reads the
        // live text of the name field.
        GatewayInfo dev = nearest;
        if (dev != null) {
            Entry entry = findEntry(dev, true);

            if (entry != null) {
                entry.appearance = appearance;
                entry.profile = profile;
                entry.name = readEnteredName();
                entry.group = group;
                CasaLog.info(this + " pushEntry " + entry.name + " d=" + entry.device);
            }
        }

        // NB: do it after pushing data to dialog's fields, because null will prevent it from happening
        if (switchDevice) {
            setNearest(null);
        }
    }

    /**
     * Cancels any active timers.
     */
    final void cancelTimers()
    {
        // Cancels the task and the timer and drops both references, so a later startTimer can
        // schedule a fresh one.
        if (pollTask != null) {
            pollTask.cancel();
            pollTask = null;
        }

        if (timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
        }

        // Also cleared so run() or other schedulers can schedule again.
        scanScheduled = false;
    }

    /**
     * Update the contents of the pairing dialog.
     *
     * @param force If true, reload contents of the dialog. Otherwise, just change devices.
     */
    void updateView(boolean force)
    {
        CasaLog.info(this + " update " + force + " nearest=" + nearest);

        // Without a view or a network there is nothing to fill.
        View view = getView();
        if (view == null || network == null) {
            return;
        }

        LinearLayout container = view.findViewById(R.id.pairing_nearest_container);
        boolean updateNav = false;
        boolean navForce = false;

        if (nearest != null && container != null) {
            View nameContainer = view.findViewById(R.id.pairing_page_name_container);
            View profileContainer = view.findViewById(R.id.pairing_page_profile);
            View appearanceContainer = view.findViewById(R.id.pairing_page_appearance);
            View pairButton = view.findViewById(R.id.pairing_page_add);
            View skipButton = view.findViewById(R.id.pairing_page_skip);
            View discoverButton = view.findViewById(R.id.pairing_page_select);
            View newGroupButton = view.findViewById(R.id.pairing_page_new_group);
            View noGroupButton = view.findViewById(R.id.pairing_page_no_group);
            TextView firmwareField = view.findViewById(R.id.pairing_page_nearest_footer);

            // A forced refresh rebuilds the device row and wires every control to this page;
            // otherwise only the values below are refreshed.
            if (force) {
                container.removeAllViews();
                // add frame for nearest devices
                View device = getCasa().getLayoutInflater().inflate(R.layout.item, null);
                container.addView(device);

                deviceItem = new DeviceCell(getCasa(), nearest, (ViewGroup) device);
                nameField = view.findViewById(R.id.pairing_page_name);
                nameField.setHint(R.string.placeholder_required);
                nameField.setOnEditorActionListener(this);
                nameField.setFocusableInTouchMode(true);
                UiUtils.showKeyboard(getCasa(), nameField);

                View[] views = new View[]{nameContainer, profileContainer, appearanceContainer, pairButton,
                        discoverButton, skipButton, newGroupButton, noGroupButton};
                for (final View view1 : views) {
                    view1.setOnClickListener(this);
                }

                TextView pairText = (TextView) pairButton;
                pairText.setText(UiUtils.formatString(getCasa(), R.string.pairing_add, network.name()));

                container.setOnClickListener(this);

                getCasa().getUi().tintViews(views, true);
            }

            // The firmware footer is shown only while the device's error count is below 5642.
            if (nearest.getErrorCount() < 5642) {
                firmwareField.setVisibility(View.VISIBLE);
                String text = UiUtils.formatString(getCasa(), R.string.pairing_firmwareInfo, "23.0");
                firmwareField.setText(text);
            } else {
                firmwareField.setVisibility(View.GONE);
            }

            updateGroupList(view, force);

            boolean hasProfiles = nearest.getScene().hasProfiles();
            // Appearances come from the chosen profile if there is one, otherwise from the device
            // scene, which is the same rule onClick uses to list them.
            Fixture ref = profile == null ? nearest.getScene() : profile;
            boolean hasAppearances = ref.hasAppearances();

            MorePage.setRowVisibility(profileContainer, hasProfiles, 0);
            MorePage.setRowVisibility(appearanceContainer, hasAppearances, 0);

            if (hasProfiles) {
                TextView profileField = profileContainer.findViewById(R.id.pairing_page_profile_detail);
                profileField.setText(profile != null ? profile.getModel() : "");
            }

            if (hasAppearances) {
                TextView modelField = appearanceContainer.findViewById(R.id.pairing_page_appearance_detail);
                modelField.setText(appearance != null ? appearance.getModel() : "");
            }

            if (deviceItem != null) {
                deviceItem.setDevice(nearest, true);
            }

            // Pushes enteredName into the name field, which may have just been looked up.
            setEnteredName(enteredName);

            // A forced refresh comes from setup, which builds navigation itself, so only
            // non-forced refreshes update the action bar here.
            if (!force) {
                updateNav = true;
            }
        } else if (nearest != null || container != null) {
            cachedView = null;
            updateNav = true;
            navForce = true;
        }

        if (updateNav) {
            updateNavigation(navForce);
        }
    }

    /**
     * Show that the device is waiting to be updated.
     */
    private void showUpdateProgress()
    {
        // Appends the current second modulo 60 so the text changes on each poll; at 125 s, for
        // example, it shows 5.
        if (progressDialog != null) {
            progressDialog.setMessage(String.format(Locale.US, "%s\n%s\n%d",
                    UiUtils.getString(getCasa(), R.string.update_info1),
                    UiUtils.getString(getCasa(), R.string.update_stateWaiting),
                    System.currentTimeMillis() / 1000 % 60));
        }
    }

    @Override
    void onSetup()
    {
        if (network != null) {
            network.dispatchEvent(this);
        }

        if (nearest == null) {
            loadDevices();
        }

        updateView(true);
    }

    public Collection<? extends GatewayInfo> updateWindowBackground()
    {
        // Records the current device as lastNearest so the reload keeps it selected, then returns
        // nearby devices followed by skipped ones.
        CasaLog.info(this + " devices nearest=" + nearest);
        lastNearest = nearest;
        loadDevices();

        ArrayList<GatewayInfo> result = new ArrayList<>(nearbyDevices);
        result.addAll(skippedDevices);
        return result;
    }

    public GatewayInfo registerFragment()
    {
        return nearest;
    }

    @Override
    public void onDeviceLost(GatewayInfo dev)
    {
        // Only losing the displayed device matters; the selection is cleared and the page leaves
        // if nothing is left.
        if (dev == nearest) {
            setNearest(null);
            ensureNearest();
        }
    }

    @Override
    public void onLevelChanged(UpdateState currentState, float state)
    {
        // Maps each update state to a message and shows it as text plus a percent; for example, a
        // state of 0.456 shows 46%.
        if (stopped || progressDialog == null) {
            return;
        }

        int resid = -1;
        String msg = null;
        switch (currentState) {
            case UpdateDownloading:
                resid = R.string.update_stateDownloading;
                break;

            // Connecting falls through to Starting, and both show the connecting text.
            case UpdateConnecting:

            case UpdateStarting:
                resid = R.string.update_stateConnecting;
                break;

            case UpdateUploading:
                // The uploading text embeds the firmware description instead of a fixed string, so
                // resid stays -1.
                if (updater != null && updater.getFirmware() != null) {
                    msg = UiUtils.formatString(getCasa(), R.string.update_stateUploading, updater.getFirmware().describe(getCasa()));
                }
                break;

            case UpdateVerifying:
                resid = R.string.update_stateVerifying;
                break;

            case UpdateFailed:
                // On failure, showMessage replaces the text and msg stays null, so no percent line
                // overwrites it.
                showMessage(R.string.update_stateFailed);
                break;

            case UpdateSucceeded:
                resid = R.string.update_stateSucceeded;
                // Clearing the profile makes the next startPairing tick from the restarted timer
                // send the network assignment.
                profile = null;

                if (updater != null) {
                    updater.stop();
                    updater = null;
                }

                startTimer();
                break;
            default:
                break;
        }

        // A resid of -1 means the state has no fixed string.
        if (resid > 0) {
            msg = UiUtils.getString(getCasa(), resid);
        }

        if (msg != null) {
            progressDialog.setMessage(String.format(Locale.US, "%s %d%%", msg, Math.round(state * 100)));
        }
    }

    public void setNetwork(Network2 network, DeviceFoundPage listener)
    {
        CasaLog.info(this + " setNetwork " + network);
        // A null network is ignored; otherwise its groups are appended to the list and sorted.
        if (network == null) {
            return;
        }

        this.network = network;
        groups.addAll(this.network.getGroups());
        networkListener = listener;
        sortGroups();
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        CasaLog.info(this + " childCreateView nearest-" + nearest + " m_view=" + cachedView);
        // The connector is fetched before loadDevices because setNearest sends device commands
        // through it.
        connector = getCasa().getBluetoothConnector();

        if (nearest == null) {
            loadDevices();
        }

        // A cached view is reused after being detached from its old parent, since a view can have
        // only one parent.
        View view = cachedView;
        if (view != null) {
            // detach the cached view from its previous parent before reusing it
            if (view.getParent() != null) {
                ((ViewGroup) cachedView.getParent()).removeView(cachedView);
            }
            return cachedView;
        }

        // With no devices, an empty placeholder in a filling ScrollView is shown, and scrollToY
        // acts only when the root is a ScrollView.
        if (nearbyDevices.size() == 0) {
            ScrollView scroll = new ScrollView(getCasa());
            View empty = inflater.inflate(R.layout.unit_empty_page, container, false);
            ImageView lamp = empty.findViewById(R.id.unit_empty_lamp);
            UiUtils.showLampImage(getCasa(), lamp, true);
            empty.findViewById(R.id.unit_empty_button).setVisibility(View.GONE);
            scroll.addView(empty);
            scroll.setFillViewport(true);
            cachedView = scroll;
        } else {
            cachedView = inflater.inflate(R.layout.pairing_page, container, false);
        }

        cachedView.setBackgroundColor(UiUtils.getResources(getCasa())
                .getColor(R.color.lightbackground));
        return cachedView;
    }

    public void selectNext(GatewayInfo nextDevice)
    {
        // Un-skips the chosen device and makes it preferred, then saves the form and clears the
        // selection, so the next loadDevices selects it if it is still listed.
        CasaLog.info(this + " select nearest=" + nearest + " next=" + nextDevice);
        skippedDevices.remove(nextDevice);
        lastNearest = nextDevice;
        pushEntry(true);
    }

    @Override
    public void onDeviceFound(GatewayInfo device)
    {
        // A newly found device only triggers a check that a device is still selected.
        ensureNearest();
    }

    @Override
    public void onDestroyView()
    {
        // Dropping cachedView forces a fresh layout next time, and clearing nearest sends the
        // release command to the current device.
        super.onDestroyView();
        cachedView = null;
        setNearest(null);
    }

    @Override
    public boolean updateNavigation(boolean force)
    {
        // The title shows the count of nearby devices, and the back button carries the "back" tag
        // that onClick checks.
        if (super.updateNavigation(force)) {
            PageActionBar bar = getActionBarHelper();
            if (bar != null) {
                bar.clearAll(false);
                bar.setTitleText(UiUtils.formatString(getCasa(), R.string.pairing_title, nearbyDevices.size()));
                bar.setLeft(UiUtils.getString(getCasa(), R.string.btn_back), "back",
                        UiUtils.getDrawable(getCasa(), R.drawable.icon_back), this, true);
            }
            return true;
        }

        return false;
    }

    @Override
    public void onStop()
    {
        // Unsubscribes from network events and stops timers, any update, and the progress dialog,
        // so no callbacks touch the page afterwards.
        super.onStop();

        if (network != null) {
            network.cancelEvent(this);
        }

        cancelTimers();

        if (updater != null) {
            updater.stop();
            updater = null;
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onClick(View v)
    {
        // The back button clears the device and pops the page, then lets the network listener
        // relayout if it is a popup, or passes it the click otherwise.
        if (v.getTag() == "back") {
            setNearest(null);
            UiUtils.popToPage(getCasa(), getParentPopup(), this);
            if (networkListener != null) {
                if (networkListener.isPopup()) {
                    networkListener.runAfterLayout();
                } else {
                    networkListener.onClick(v);
                }
            }
        } else if (network == null) {
            return;
        } else if (v.getId() == R.id.pairing_nearest_container) {
            lastNearest = null;
            loadDevices();
            updateView(false);
        } else if (v.getId() == R.id.pairing_page_name_container) {
            nameField.requestFocus();
            nameField.setSelection(nameField.getText().length());
            UiUtils.openKeyboard(getCasa(), nameField);
        } else if (v.getId() == R.id.pairing_page_profile) {
            AppearanceSelectionPage selector = (AppearanceSelectionPage) getCasa().getUi().showPage("AppearanceSelectionPage", AppearanceSelectionPage.class,
                    true, true, getParentPopup(), null, null);
            List<Integer> profiles = nearest.getScene().getProfiles();
            selector.setup(profile, R.string.fixture_selectProfile, profiles, new ProfileSelectListener(this), true);
        } else if (v.getId() == R.id.pairing_page_appearance) {
            AppearanceSelectionPage selector = (AppearanceSelectionPage) getCasa().getUi().showPage("AppearanceSelectionPage", AppearanceSelectionPage.class,
                    true, true, getParentPopup(), null, null);
            List<Integer> appearances = (profile == null ? nearest.getScene() : profile).getAppearances();
            selector.setup(appearance, R.string.lamp_selectModel, appearances, new ModelLoadListener(this), true);
        } else if (v.getId() == R.id.pairing_page_skip) {
            if (nearest != null) {
                skippedDevices.add(nearest);
                lastNearest = null;
                loadDevices();
                updateView(false);
                scrollToY(0);
            }
        } else if (v.getId() == R.id.pairing_page_select) {
            NearbyDevicesPage nearby = (NearbyDevicesPage)
                    getCasa().getUi().showPage("NearbyDevicesPage", NearbyDevicesPage.class, true, true, getParentPopup(), null, null);
            nearby.setNetwork(network, this);
            scrollToY(0);
        } else if (v.getId() == R.id.pairing_page_add) {
            // Saves the form, including the live name, then starts pairing; the first startPairing
            // only opens the dialog and the timer.
            if (nearest != null) {
                pushEntry(false);
                lastNearest = null;
                stopped = false;
                startPairing();
                scrollToY(0);
            }
        } else if (v.getId() == R.id.pairing_page_no_group) {
            group = null;
            updateGroupList(getView(), false);
        } else if (v.getTag() instanceof Cell) {
            group = (Cell) v.getTag();
            updateGroupList(getView(), false);
        } else if (v.getId() == R.id.pairing_page_new_group) {
            showNewGroupDialog();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // The Done action copies the field into enteredName before the base class handles the key.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            readEnteredName();
        }

        return super.onEditorAction(v, actionId, event);
    }

    @Override
    public void run()
    {
        startPairing();
        scanScheduled = false;
    }

    @Override
    public String toString()
    {
        return "PairingPage: ";
    }

    private void scrollToY(int pos)
    {
        View view = getView();
        if (view == null) {
            return;
        }

        if (view instanceof ScrollView) {
            ((ScrollView) view).scrollTo(0, pos);
        }
    }

    private boolean isSkipped(GatewayInfo device)
    {
        // Matches by gateway model rather than by reference, like findEntry, so a replaced device
        // object stays skipped.
        for (GatewayInfo d : skippedDevices) {
            if (UiUtils.equal(d.getGatewayModel(), device.getGatewayModel())) {
                return true;
            }
        }

        return false;
    }

    private String nearestName()
    {
        return nearest != null ? (nearest.getScene() != null && nearest.getScene().isLoaded() ? nearest.getScene().getModel() : nearest.name()) : "";
    }

    /**
     * Complete the pairing process: apply the entered name and appearance to the paired unit,
     * or retry later if the unit is not available yet.
     */
    final void finishPairing()
    {
        // Timers are cancelled before any checks. The step needs the entry saved when add was
        // pressed. If the unit is not available yet, it retries through DeferredRunnable after 500
        // ms.
        cancelTimers();

        if (stopped || progressDialog == null || nearest == null) {
            return;
        }

        Entry entry = findEntry(nearest, false);
        if (entry == null) {
            return;
        }

        Unit light = nearest.getNetwork();
        if (light != null) {
            // update name and appearance
            if (UiUtils.isNotEmpty(entry.name)) {
                light.setName(entry.name);
            }

            if (entry.appearance != null) {
                light.setOverride(entry.appearance);
            }

            // Restores the profile used for this device, then moves on to the next device and
            // closes the dialog.
            profile = entry.profile;
            lastNearest = null;

            setNearest(null);
            loadDevices();
            updateView(false);

            progressDialog.dismiss();
            progressDialog = null;
        } else {
            // try again later
            UiUtils.postDelayed(getCasa(), new DeferredRunnable(this), 500);
        }
    }

    /**
     * Load all devices that can be paired and select the nearest one.
     */
    final void loadDevices()
    {
        // Saves the current form and clears the selection before rebuilding, so the setNearest
        // call below always restores an entry. Devices are dropped if they are idle, have no
        // loaded scene, are ignored or skipped, are not scanning, are unsupported or are
        // incompatible with the network.
        CasaLog.info(this + " loadDevices nearest=" + nearest);

        synchronized (nearbyDevices) {
            pushEntry(true);

            nearbyDevices.clear();

            Collection<? extends GatewayInfo> devices = getCasa().getBluetoothConnector().getDevices();
            for (GatewayInfo device : devices) {
                if (device.isIdle()) {
                    continue;
                }

                Fixture profile = device.getScene();
                if (profile == null || !profile.isLoaded()) {
                    continue;
                }

                if (getCasa().getDomain().isIgnored(device) ||
                        isSkipped(device)) {
                    continue;
                }

                if (!device.isScanning()) {
                    continue;
                }

                if (!device.isSupported()) {
                    continue;
                }

                if (device.checkCompatibility(network) != CompatibilityStatus.CompatibilityOK) {
                    continue;
                }

                nearbyDevices.add(device);
            }

            BluetoothConnector model = getCasa().getBluetoothConnector();
            // The connector's force-rescan flag is set only for the duration of the sort and reset
            // right after.
            model.setForceRescan(true);
            sortDevices(nearbyDevices);
            model.setForceRescan(false);

            if (nearbyDevices.size() > 0) {
                // Keeps lastNearest if it is still listed, else the first sorted device; an empty
                // list leaves nearest null.
                setNearest(lastNearest != null && nearbyDevices.contains(lastNearest) ? lastNearest : nearbyDevices.get(0));
            }
        }
    }

    private String readEnteredName()
    {
        // Without a field, the last stored value is returned.
        if (nameField != null) {
            enteredName = nameField.getText().toString();
        }

        CasaLog.info(this + " enteredName " + enteredName);
        return enteredName;
    }

    private void setEnteredName(String name)
    {
        enteredName = name;
        if (nameField != null) {
            nameField.setText(enteredName);
        }

        CasaLog.info(this + " setName " + enteredName);
    }

    /**
     * Display a message in the progress dialog and turn its button into an OK button.
     *
     * @param resid  Resource id of the message to display.
     */
    void showMessage(int resid)
    {
        // Stops polling, shows the message, relabels the Cancel button as OK and hides the
        // spinner, but only for AlertDialog-based dialogs.
        cancelTimers();

        if (progressDialog != null) {
            progressDialog.setMessage(UiUtils.getString(getCasa(), resid));
            Dialog dialog = progressDialog.getDialog();

            if (dialog instanceof AlertDialog) {
                AlertDialog alert = (AlertDialog) dialog;
                alert.getButton(Dialog.BUTTON_NEGATIVE).setText(R.string.btn_ok);

                // hide the spinner
                View progress = alert.findViewById(R.id.activity_indicator);
                progress.setVisibility(View.GONE);
            }
        }
    }

    private void setNearest(GatewayInfo dev)
    {
        // Sends command value 0 to the outgoing device and 60 to the incoming one, with
        // RetryOnDisconnect. The form is restored only when the device actually changes.
        if (nearest != null) {
            connector.sendIntCommand(nearest, 0, null);
        }

        if (nearest != dev) {
            nearest = dev;

            if (nearest != null) {
                connector.sendIntCommand(nearest, 60, new RetryOnDisconnect(this));
                popEntry();
            }
        }
    }

    /**
     * Saved form state for one device, created only through findEntry and filled by pushEntry.
     */
    static class Entry
    {
        GatewayInfo device;
        String name;
        Fixture profile;
        Fixture appearance;
        Cell group;

        private Entry()
        {
        }
    }
}
