/*
 * Shows nearby devices and gateways, and turns taps on them into pairing, unpairing,
 * firmware-update and diagnostics actions. onSetup registers the page for domain events and starts
 * a one-second timer. Each tick runs run(), which rebuilds adapters and rows in refreshViews,
 * reloads the device and gateway lists in refreshDevices when refreshNeeded is set, and redraws
 * the firmware text and action bar. Device events update single rows or set refreshNeeded for the
 * next tick. Pair and unpair requests are queued in pendingPairs and pendingUnpairs, and only the
 * first queued task is started at once. onHide stops the timer and flags the adapters for
 * rebuilding on the next setup.
 */
package veldenia.ambi.pages;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import veldenia.ambi.connection.GatewayInfo;
import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.gateway.bluetooth.CompatibilityStatus;
import veldenia.ambi.gateway.bluetooth.CpuType;
import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.gateway.bluetooth.UpdateProcess;
import veldenia.ambi.gateway.hue.GatewayStatus;
import veldenia.ambi.gateway.hue.HueGateway;
import veldenia.ambi.model.AccessRole;
import veldenia.ambi.model.Fixture;
import veldenia.ambi.model.FirmwareGrade;
import veldenia.ambi.model.FirmwareProtocol;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Unit;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Page showing nearby devices which user can pair with. Includes also "check for updates".
 */
public class NearbyDevicesPage extends PopupFragment implements Runnable, View.OnClickListener, AdapterView.OnItemClickListener, Refreshable
{
    /**
     * Bluetooth connector.
     */
    BluetoothConnector connector;
    
    /**
     * Currently selected network.
     */
    Network2 network;
    
    /**
     * Currently selected unit.
     */
    Unit controller;
    
    /**
     * Listview of detected devices.
     */
    ListView devicesList;
    
    /**
     * Listview of detected gateways.
     */
    ListView gatewaysList;
    
    /**
     * Currently selected device.
     */
    DeviceCell selectedRow;

    /**
     * Currently selected gateway.
     */
    private LampViewHolder selectedGatewayRow;
    
    /**
     * Check for updates was done
     */
    private boolean updateChecked;
    
    /**
     * Device list adapter.
     */
    private BaseAdapter devicesAdapter;
    
    /**
     * Gateway list adapter.
     */
    private BaseAdapter gatewaysAdapter;
    
    /**
     * Check for updates, text view
     */
    private TextView checkForUpdatesText;
    
    /**
     * Firmware version, text view.
     */
    private TextView firmwareVersionText;
    
    /**
     * Timer refresh for updating connection state.
     */
    private Timer refreshTimer;
    
    /**
     * Timer task which schedules refresh.
     */
    TimerTask refreshTask;

    /**
     * Adapters reset so they need to be refilled.
     */
    private boolean adaptersReset;

    /**
     * User selected to unpair the unit.
     */
    class UnpairTask
    {
        /**
         * Page running the task.
         */
        final NearbyDevicesPage owner = NearbyDevicesPage.this;

        /**
         * Device selected.
         */
        final GatewayInfo device;
        
        /**
         * Selected device row
         */
        final DeviceCell row;

        /**
         * Creating a task starts the row animation right away, even if the task only waits in
         * pendingUnpairs and is not started yet.
         */
        UnpairTask(GatewayInfo _device, DeviceCell _row)
        {
            device = _device;
            row = _row;
            _row.startAnimation();
        }
        
        /**
         * Send the unpair command to the device.
         */
        void start()
        {
            // The connector's network is disabled before the command is sent. The network info and
            // the unit are read from the device at start time and passed on to the completion
            // callback.
            CasaLog.info(NearbyDevicesPage.this + "start unpair device " + device);
            connector.setNetworkDisabled(true);
            Network2 network = device.getNetworkInfo();
            Unit gateway = device.getNetwork();
            connector.sendCommand(device, new UnpairCompleteCallback(this, network, gateway));
        }
    }

    /**
     * Locally pending unpair tasks.
     */
    final ArrayList<UnpairTask> pendingUnpairs = new ArrayList<>();
    
    /**
     * User selected to add device to network.
     */
    class PairTask
    {
        /**
         * Page running the task.
         */
        final NearbyDevicesPage owner = NearbyDevicesPage.this;

        /**
         * Device added.
         */
        final GatewayInfo device;
        
        /**
         * Selected device row
         */
        final DeviceCell row;
        
        /**
         * Network added to.
         */
        final Network2 network;
        
        /**
         * Whether to auto-pair devices or not
         */
        final boolean autoPair;
        
        /**
         * As with UnpairTask, creating the task starts the row's animation before the task is
         * started.
         */
        PairTask(GatewayInfo _device, DeviceCell _row, Network2 _network, boolean _autoPair)
        {
            device = _device;
            row = _row;
            network = _network;
            autoPair = _autoPair;
            _row.startAnimation();
        }
        
        /**
         * Perform adding the device.
         */
        void start()
        {
            // Pairing begins by asking for admin access on the target network, and
            // PairingResultHandler2 receives the outcome with this task. The device is not
            // contacted until that access step has run.
            CasaLog.info(NearbyDevicesPage.this + "start pair device " + device);
            network.requestAccess(AccessRole.RoleAdmin, new PairingResultHandler2(this));
        }
    }

    /**
     * Locally pending devices to pair with.
     */
    final ArrayList<PairTask> pendingPairs = new ArrayList<>();
    
    /**
     * Devices that are busy and can't be messed with at the moment
     */
    private final ArrayList<GatewayInfo> busyDevices = new ArrayList<>();
    
    /**
     * Nearby devices.
     */
    final ArrayList<GatewayInfo> nearbyDevices = new ArrayList<>();

    /**
     * Nearby Hue gateways.
     */
    final ArrayList<HueGateway> nearbyGateways = new ArrayList<>();
    
    /**
     * Rows.
     */
    final ArrayList<DeviceCell> deviceRows = new ArrayList<>();

    /**
     * Gateway rows.
     */
    final ArrayList<LampViewHolder> gatewayRows = new ArrayList<>();
    
    /**
     * Refresh is in pending.
     */
    boolean refreshPending;

    /**
     * Approximation of when last refresh was done.
     */
    private long lastRefreshTime = 0;

    /**
     * Refresh needed.
     */
    private boolean refreshNeeded;

    /**
     * Expected popup menu.
     */
    private ActionMenuFragment popupMenu;
    
    /**
     * We are selecting devices for a network.
     */
    private PairingPage pairingSession;

    /**
     * Configuration mode active.
     */
    private boolean configMode = false;

    @Override
    void onSetup()
    {
        // Busy marks from an earlier showing are dropped, so no device stays blocked from opening
        // its menu after the page is set up again.
        busyDevices.clear();
        
        LinearLayout moreView;
        View view = getView();
        if (view == null) return;

        view.setBackgroundColor(UiUtils.getResources(getCasa()).getColor(veldenia.regent.R.color.lightbackground));
        checkForUpdatesText = view.findViewById(veldenia.regent.R.id.devices_checkForUpdates);
        moreView = view.findViewById(veldenia.regent.R.id.devices_checkForUpdatesView);
        moreView.setOnClickListener(this);

        firmwareVersionText = view.findViewById(veldenia.regent.R.id.devices_firmwareVersion);
        // The same local variable is reused, so from here on moreView refers to the
        // firmware-version row, which is the row hidden below during a pairing session.
        moreView = view.findViewById(veldenia.regent.R.id.devices_firmwareVersionView);
        moreView.setOnClickListener(this);
        
        getCasa().getUi().tintViews(new View[]{checkForUpdatesText, view.findViewById(veldenia.regent.R.id.devices_firmwareVersionLabel)}, true);

        // onHide sets adaptersReset. Dropping both adapters here makes refreshViews create fresh
        // ones on the next tick.
        if(adaptersReset)
        {
            devicesAdapter = null;
            gatewaysAdapter = null;
            adaptersReset = false;
        }
        
        // Registers the page for domain events, which are cancelled again in onPause and onHide.
        getCasa().getDomain().dispatchEvent(this);
        getCasa().getUi().setPageOpening(true);

        devicesList = getView().findViewById(veldenia.regent.R.id.device_lamps);
        devicesList.setVisibility(View.GONE);
        devicesList.setOnTouchListener(new MoveTouchListener(this));
        devicesList.setOnItemClickListener(this);

        gatewaysList = getView().findViewById(veldenia.regent.R.id.device_gateways);
        gatewaysList.setVisibility(View.GONE);

        // The gateways section is hidden and gets no click or touch handlers when the page is
        // limited to one unit, when isHueBlocked() is true, or during a pairing session.
        // refreshViews creates the gateway adapter only under the opposite conditions.
        if (controller != null || getCasa().getDomain().isHueBlocked() || pairingSession != null)
        {
            View gateways = getView().findViewById(veldenia.regent.R.id.device_gateways_list);
            MorePage.setRowVisibility(gateways, false, 1);
        }
        else
        {
            gatewaysList.setOnTouchListener(new MoveTouchFilter(this));
            gatewaysList.setOnItemClickListener(this);
        }

        if (pairingSession != null)
        {
            MorePage.setRowVisibility(moreView, false, 5);
        }

        // A zero lastRefreshTime gets past the throttle in refreshDevices, and refreshNeeded makes
        // the first timer tick rebuild the lists without waiting for a device event.
        lastRefreshTime = 0;
        refreshNeeded = true;
        startTimer();
    }

    @Override
    public void removeFromNavigation()
    {
        CasaLog.info(this + "createViews");
        // Does nothing while the page is not visible. Otherwise, after leaving navigation,
        // clearing lastRefreshTime makes the next refreshDevices call skip the throttle.
        if (!isVisible()) return;
        super.removeFromNavigation();
        lastRefreshTime = 0;
    }

    @Override
    public void onDeviceLost(GatewayInfo device)
    {
        // If the lost device still has a row, the row is redrawn from the device's current state
        // without forcing. The device is then released from busyDevices so its menu can open
        // again.
        DeviceCell row = findRow(device);
        if (row != null)
        {
            row.setDevice(device, false);
        }
        busyDevices.remove(device);
    }

    @Override
    public void onFixtureLoaded(Fixture fixture)
    {
        // Marks the lists for a rebuild on the next timer tick rather than refreshing at once.
        refreshNeeded = true;
    }

    @Override
    public void onUnitChanged(Unit device)
    {
        // Only a unit whose device is present and connected counts as found. Disconnected or
        // device-less units are ignored here.
        if (device != null && device.getDevice() != null && device.getDevice().isConnected())
        {
            onDeviceFound(device.getDevice());
        }
    }

    /**
     * Set network to pair to.
     */
    public void setNetwork(Network2 _network, PairingPage _pairingPage)
    {
        // The connector is fetched here, so setNetwork (directly or through setController) must
        // run before replaceWithDevice and isIdentifiable can use it. Resetting updateChecked
        // removes the check icon that updateCheckButton draws.
        connector = getCasa().getBluetoothConnector();
        network = _network;
        updateChecked = false;
        pairingSession = _pairingPage;
        getCasa().getDomain().dispatchEvent(this);
    }

    @Override
    public void onDeviceIgnoreChanged(GatewayInfo gatewayInfo)
    {
        // A change only triggers a rebuild when it concerns a listed device. A null argument
        // instead refreshes the firmware text.
        if (nearbyDevices.contains(gatewayInfo))
        {
            refreshNeeded = true;
        }
        
        if (gatewayInfo == null) updateFirmwareText();
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance)
    {
        CasaLog.info(this + "onCreateView");
        return inflater.inflate(veldenia.regent.R.layout.device_page, container, false);
    }

    @Override
    public void onDeviceFound(GatewayInfo device)
    {
        // With no row for the device, the next timer tick rebuilds the list so the device can get
        // a row. Otherwise only that row is redrawn, and when scanning is restricted to a unit the
        // address match is applied again.
        DeviceCell row = findRow(device);
        if (row == null)
        {
            refreshNeeded = true;
        }
        else
        {
            row.setDevice(device, false);
            if (controller != null) row.applyAddressMatch(controller);
        }
        // Finding a device also ends its busy state, the same as losing it or clearing the
        // selection.
        busyDevices.remove(device);
    }

    @Override
    public void clearSelection()
    {
        CasaLog.info(this + " onDestroyOptionsMenu");
        
        // Releases the selected device from busyDevices so a later tap can open its menu again,
        // then unmarks both selected views.
        if (selectedRow != null)
        {
            if (selectedRow.getDevice() != null) busyDevices.remove(selectedRow.getDevice());
            if (selectedRow.getContainer() != null)
            {
                selectedRow.getContainer().setSelected(false);
            }

            selectedRow = null;
        }

        if (selectedGatewayRow != null)
        {
            if (selectedGatewayRow.getRoot() != null)
            {
                selectedGatewayRow.getRoot().setSelected(false);
            }
            selectedGatewayRow = null;
        }
    }

    /**
     * Restrict scanning to match a unit.
     */
    public void setController(Unit device)
    {
        // The controller must be non-null, because its owner network becomes the network that the
        // page pairs into.
        controller = device;
        setNetwork(controller.getOwner(), null);
    }

    @Override
    public void refresh()
    {
        // Builds and shows the help dialog. Items about gateways are added only under the same
        // conditions that keep the gateways section visible.
        HelpFragment hf = HelpFragment.newInstance(getCasa(), getParentPopup());
        hf.addIconItem(veldenia.regent.R.drawable.icon_bluetooth, veldenia.regent.R.string.help_devices_lamps1, UiUtils.iconColor);
        hf.addIconItem(veldenia.regent.R.drawable.icon_bluetooth, veldenia.regent.R.string.help_devices_lamps2, UiUtils.iconColor);
        hf.addIconItem(veldenia.regent.R.drawable.icon_update, veldenia.regent.R.string.help_devices_update, UiUtils.iconColor);
        hf.addIconItem(veldenia.regent.R.drawable.icon_transfer, veldenia.regent.R.string.help_devices_transfer, UiUtils.iconColor);

        if (!getCasa().getDomain().isHueBlocked() && pairingSession == null)
        {
            hf.addIconItem(veldenia.regent.R.drawable.icon_wlan, veldenia.regent.R.string.help_devices_hue1, UiUtils.iconColor);
            hf.addIconItem(veldenia.regent.R.drawable.icon_wlan, veldenia.regent.R.string.help_devices_hue2, UiUtils.iconColor);
        }
        
        hf.addIconItem(veldenia.regent.R.drawable.icon_cloud, veldenia.regent.R.string.help_devices_cloud, UiUtils.iconColor);
        hf.show(getCasa().fragmentManager(), "FixturePageHelp");
    }

    @Override
    public boolean updateNavigation(boolean goingBack)
    {
        // The action bar is rebuilt only when the base class reports that navigation changed.
        if (super.updateNavigation(goingBack)) {
            updateActionBar();
            return true;
        }
        return false;
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        // Stops domain events while paused. onSetup and setNetwork register the page again.
        getCasa().getDomain().cancelEvent(this);
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // The row views may have been recreated while the page was paused, so the selected state
        // is drawn again on the remembered rows.
        updateSelection();
    }
    
    @Override
    public void onHide()
    {
        super.onHide();
        // The page-opening flag set in onSetup is cleared here. The timer stops, and the next
        // onSetup must rebuild the adapters.
        getCasa().getDomain().cancelEvent(this);
        getCasa().getUi().setPageOpening(false);

        stopTimer();
        
        adaptersReset = true;
    }

    /**
     * Re-create selection based on the adapter
     */
    private void updateSelection()
    {
        // Each remembered row is marked selected only if it still has a view.
        if (selectedGatewayRow != null && selectedGatewayRow.getRoot() != null)
        {
            selectedGatewayRow.getRoot().setSelected(true);
        }
        if (selectedRow != null && selectedRow.getContainer() != null)
        {
            selectedRow.getContainer().setSelected(true);
        }
    }

    /**
     * Check for updates.
     */
    private void checkForUpdates()
    {
        CasaLog.info(this + "checkForUpdates");
    
        // Setting updateChecked makes updateCheckButton show the checked icon the next time it
        // runs.
        updateChecked = true;
        getCasa().getCloudConnector().runAction(new CloudSyncCallback2(this));
    }

    @Override
    @SuppressLint("ResourceType")
    public void onClick(View view)
    {
        // Taps are handled in a fixed order: action bar tags, the two footer rows, a device row, a
        // gateway row, and then menu items. Menu item views carry a string resource id as their
        // view id, which is why ids are compared with R.string values and why the ResourceType
        // lint check is suppressed.
        if (view.getTag() == "back")
        {
            UiUtils.closePage(getCasa(), getParentPopup(), this);
            return;
        }
        if (view.getTag() == "list")
        {
            // Switching between list and config mode changes how sortDevices orders devices.
            // Clearing lastRefreshTime forces refreshDevices to rebuild now instead of being
            // throttled.
            configMode = false;
            lastRefreshTime = 0;
            refreshDevices(false, null);
            updateNavigation(false);
            return;
        }
        if (view.getTag() == "config")
        {
            configMode = true;
            lastRefreshTime = 0;
            refreshDevices(false, null);
            updateNavigation(false);
            return;
        }
        if (view.getId() == veldenia.regent.R.id.devices_checkForUpdatesView)
        {
            checkForUpdates();
            return;
        }
        if (view.getId() == veldenia.regent.R.id.devices_firmwareVersionView)
        {
            AboutPage ap = (AboutPage)getCasa().getUi().showPage("AboutPage", AboutPage.class, true, true, getParentPopup(), null, null);
            ap.setFirmwareIndex(getCasa().getDomain().getFirmware());
            return;
        }

        // A tap on a device row opens that device's menu. The row is accepted only when its device
        // has a scene, or when isUtilityAvailable() allows devices without one, which matches the
        // rule refreshDevices uses to list devices.
        DeviceCell row = DeviceCell.cellOf(view);
        GatewayInfo device = row != null ? row.getDevice() : null;
        if (device != null && (device.getScene() != null || getCasa().getDomain().isUtilityAvailable()))
        {
            // During a pairing session, a tap picks the device for the session and closes the
            // page, with no menu. Clearing pairingSession first keeps later calls from treating
            // the page as still selecting.
            if (pairingSession != null)
            {
                pairingSession.selectNext(device);
                pairingSession = null;
                UiUtils.closePage(getCasa(), getParentPopup(), this);
                return;
            }
            
            // A device stays busy from the moment its menu opens until clearSelection,
            // onDeviceFound or onDeviceLost releases it. A second tap in the meantime is
            // ignored.
            if (busyDevices.contains(device)) return;
            busyDevices.add(device);

            // popupMenu and selectedRow are kept because the handlers for the menu's items read
            // them later when the user picks an item.
            selectedRow = row;
            popupMenu = ActionMenuFragment.newInstance(getCasa());

            if (device.isPaired())
            {
                popupMenu.addItem(veldenia.regent.R.string.btn_unpair, NearbyDevicesPage.this);
                
                // Admin unpair needs a cloud connection
                if (getCasa().getDomain().getCloudConnector() != null) popupMenu.addTitledItem(0, "Administrative unpair", new GatewayRowClickListener(this));
            }
            else if (network != null && network.hasAdminAccess() && !network.isLocked())
            {
                // For an admin, unlocked network: with a controller, replacement is offered only
                // when the controller's fixture is the same object as the device's scene. Without
                // a controller, the pair item is labelled with the network's name.
                if (controller != null)
                {
                    if (controller.getFixture() == device.getScene())
                    {
                        popupMenu.addItem(veldenia.regent.R.string.btn_replaceWithThisDevice, NearbyDevicesPage.this);
                    }
                }
                else
                {
                    popupMenu.addTitledItem(veldenia.regent.R.string.btn_pairToSelect, UiUtils.getFormatted(getCasa(), veldenia.regent.R.string.btn_pairTo, new Object[] { network.name() }), NearbyDevicesPage.this);
                }
            }
            else if (controller == null)
            {
                // With no usable network, pairing is still offered without a target, and
                // startPairing will then ask the user to pick a network.
                popupMenu.addItem(veldenia.regent.R.string.btn_pairToSelect, NearbyDevicesPage.this);
            }
            
            Fixture unit = device.getScene();

            // Identify is offered only for a luminaire or driver that isIdentifiable accepts. For
            // example, a paired device whose network lacks identify support gets no identify item.
            if (isIdentifiable(device))
            {
                if (unit != null && unit.isLuminaireOrDriver())
                {
                    popupMenu.addItem(veldenia.regent.R.string.btn_identifyDevice, NearbyDevicesPage.this);
                }
            }
            
            // Firmware items appear when the device has no network info, or when its network
            // allows firmware updates. Each of the three update items also needs its own device
            // flag.
            boolean developerMode = device.getNetworkInfo() == null || device.getNetworkInfo().canUpdateFirmware();

            if (device.isRemote() && developerMode)
            {
                popupMenu.addItem(veldenia.regent.R.string.btn_updateFirmware, NearbyDevicesPage.this);
            }
            if (device.isActive() && developerMode)
            {
                popupMenu.addItem(veldenia.regent.R.string.btn_updateFirmwareAddon, NearbyDevicesPage.this);
            }
            if (device.isAuthenticated() && developerMode)
            {
                popupMenu.addItem(veldenia.regent.R.string.btn_updateFirmwareVendor, NearbyDevicesPage.this);
            }
            // Profile, ignore and firmware-grade items are offered only for unpaired devices.
            // Ignore also needs the device not to be on the ignore list already.
            if (!device.isPaired() && device.getScene() != null && device.getScene().hasProfiles())
            {
                popupMenu.addItem(veldenia.regent.R.string.btn_changeProfile, NearbyDevicesPage.this);
            }
            if (!device.isPaired() && !getCasa().getDomain().isIgnored(device))
            {
                popupMenu.addItem(veldenia.regent.R.string.btn_ignore, NearbyDevicesPage.this);
            }
            // For nRF52 devices the label offers the other grade: a device running extended
            // firmware is offered regular, and any other grade is offered extended.
            if (device.getCpuType() == CpuType.CPU_nRF52 && !device.isPaired())
            {
                popupMenu.addItem((device.getCompatibility() == FirmwareGrade.FirmwareGradeExtended)
                        ? veldenia.regent.R.string.btn_changeToRegularFirmware
                        : veldenia.regent.R.string.btn_changeToExtendedFirmware, NearbyDevicesPage.this);
            }
            
            if (getCasa().getDomain().isUtilityEnabled())
            {
                popupMenu.addTitledItem(veldenia.regent.R.string.feedback_diagnostics, "Show diagnostics", NearbyDevicesPage.this);
            }
            
            // The tapped view stays selected until clearSelection unmarks it.
            popupMenu.showMenu(NearbyDevicesPage.this, "DeviceMenu", view);
            view.setSelected(true);
            return;
        }
        
        LampViewHolder gatewayRow = LampViewHolder.from(view);
        // Gateways that are still resolving cannot be selected. Paired gateways get unpair,
        // re-pair and find-lights items, and unpaired ones only pair. Any other status still shows
        // the menu, but with no items.
        if (gatewayRow != null && gatewayRow.getGateway() != null && gatewayRow.getGateway().getStatus() != GatewayStatus.GatewayResolving)
        {
            selectedGatewayRow = gatewayRow;

            HueGateway gateway = selectedGatewayRow.getGateway();
            ActionMenuFragment popupMenu = ActionMenuFragment.newInstance(getCasa());
            
            if (gateway.getStatus() == GatewayStatus.GatewayPaired)
            {
                popupMenu.addItem(veldenia.regent.R.string.btn_unpairGateway, NearbyDevicesPage.this);
                popupMenu.addItem(veldenia.regent.R.string.btn_pairGateway, NearbyDevicesPage.this);
                popupMenu.addItem(veldenia.regent.R.string.btn_findNewLights, NearbyDevicesPage.this);
            }
            else if (gateway.getStatus() == GatewayStatus.GatewayUnpaired)
            {
                popupMenu.addItem(veldenia.regent.R.string.btn_pairGateway, NearbyDevicesPage.this);
            }
            
            popupMenu.showMenu(NearbyDevicesPage.this, "GatewayMenu", view);
            view.setSelected(true);
            return;
        }

        // Item taps from the device menu act on selectedRow's device. If no device row is
        // selected, these ids fall through to the gateway item checks below.
        GatewayInfo selectedDevice = selectedRow != null ? selectedRow.getDevice() : null;
        if (selectedDevice != null)
        {
            if (view.getId() == veldenia.regent.R.string.btn_pairToSelect)
            {
                startPairToSelect(selectedDevice, selectedRow);
                // Pair and unpair clear selectedRow once started. The other device actions keep
                // it, so the row stays selected.
                selectedRow = null;
                return;
            }
            if (view.getId() == veldenia.regent.R.string.btn_unpair)
            {
                unpairDevice(selectedDevice, selectedRow);
                selectedRow = null;
                return;
            }
            if (view.getId() == veldenia.regent.R.string.btn_replaceWithThisDevice)
            {
                replaceWithDevice(selectedDevice, selectedRow);
                return;
            }
            if (view.getId() == veldenia.regent.R.string.btn_ignore)
            {
                getCasa().getDomain().addIgnoredUnit(selectedDevice);
                // A forced update redraws the row even if the device's state looks unchanged, so
                // the ignored state appears at once.
                selectedRow.setDevice(selectedDevice, true); // Forced update
                if (controller != null) selectedRow.applyAddressMatch(controller);
                return;
            }
            if (view.getId() == veldenia.regent.R.string.btn_updateFirmware)
            {
                openUpdatePage(selectedDevice, null, selectedDevice.getCompatibility(), selectedRow, false, false, false);
                return;
            }
            if (view.getId() == veldenia.regent.R.string.btn_updateFirmwareAddon)
            {
                openUpdatePage(selectedDevice, null, selectedDevice.getCompatibility(), selectedRow, false, true, false);
                return;
            }
            if (view.getId() == veldenia.regent.R.string.btn_updateFirmwareVendor)
            {
                openUpdatePage(selectedDevice, null, selectedDevice.getCompatibility(), selectedRow, false, false, true);
                return;
            }
            if (view.getId() == veldenia.regent.R.string.btn_changeProfile)
            {
                AppearanceSelectionPage page = (AppearanceSelectionPage)getCasa().getUi().showPage("AppearanceSelectionPage", AppearanceSelectionPage.class,
                        true, true, getParentPopup(), null, null);
                // FixtureUpdateCallback receives the chosen profile together with the device and
                // its row.
                page.setup(null, veldenia.regent.R.string.fixture_selectProfile, selectedDevice.getScene().getAppearances(), new FixtureUpdateCallback(this, selectedDevice, selectedRow), true);
                return;
            }
            if (view.getId() == veldenia.regent.R.string.btn_identifyDevice)
            {
                LampBlinker blinker = new LampBlinker(getCasa(), selectedDevice);
                blinker.start();
                return;
            }
            if (view.getId() == veldenia.regent.R.string.btn_changeToRegularFirmware || view.getId() == veldenia.regent.R.string.btn_changeToExtendedFirmware)
            {
                // The wanted grade is the opposite of the current one: Extended becomes Regular,
                // and any other grade becomes Extended. The update page then flashes that grade.
                FirmwareGrade wantedGrade = (selectedDevice.getCompatibility() == FirmwareGrade.FirmwareGradeExtended) ? FirmwareGrade.FirmwareGradeRegular : FirmwareGrade.FirmwareGradeExtended;
                openUpdatePage(selectedDevice, null, wantedGrade, selectedRow, false, false, false);
                return;
            }
            if (view.getId() == veldenia.regent.R.string.feedback_diagnostics)
            {
                // A device with no unit in a network shows raw device info. Otherwise the unit's
                // detail page opens in unit-info mode.
                Unit unit = selectedDevice.getNetwork();
                if (unit == null)
                {
                    InfoPage ip = (InfoPage)getCasa().getUi().showPage("InfoPage", InfoPage.class, true, true, getParentPopup(), null, null);
                    ip.setDevice(selectedDevice);
                }
                else
                {
                    DaliDetailPage detailPage = (DaliDetailPage)getCasa().getUi().showPage("DiagnosticsPage", DaliDetailPage.class, true, true, getParentPopup(), null, null);
                    detailPage.showUnit(DaliDetailPage.DetailMode.DetailView_UnitInfo, unit);
                }
                return;
            }
        }
        
        // Gateway item actions use selectedGatewayRow, set when the gateway menu was opened.
        if (view.getId() == veldenia.regent.R.string.btn_findNewLights)
        {
            findNewLights(selectedGatewayRow);
            return;
        }
        if (view.getId() == veldenia.regent.R.string.btn_pairGateway)
        {
            pairGateway(selectedGatewayRow);
            return;
        }
        if (view.getId() == veldenia.regent.R.string.btn_unpairGateway)
        {
            unpairGateway(selectedGatewayRow);
            return;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Rows drawn faded are not selectable
        if (view != null && view.getAlpha() > 0.5F)
        {
            // Any row with alpha of 0.5 or less is ignored, so a row at exactly 0.5 cannot be
            // tapped.
            onClick(view);
        }
    }
    
    /**
     * Start pairing process for the indicated device.
     */
    private void startPairToSelect(GatewayInfo baseDevice, DeviceCell baseRow)
    {
        // The device is passed to ReloadCallback only after the trust warning is accepted, or
        // skipped for a scanning, supported device.
        if (baseDevice == null || baseRow == null) return;

        showTrustWarning(baseDevice, new ReloadCallback(this, baseDevice, baseRow));
    }

    /**
     * Replace device with another device.
     */
    private void replaceWithDevice(GatewayInfo baseDevice, DeviceCell baseRow)
    {
        // Replacement needs a connector, which setNetwork sets, and an admin, unlocked network. In
        // any other case it returns without any message.
        if (baseDevice == null || baseRow == null || connector == null) return;
    
        if (network != null && network.hasAdminAccess() && !network.isLocked())
        {
            showTrustWarning(baseDevice, new UpdateResultCallback(this, baseDevice, baseRow));
        }
    }

    /**
     * Replace the selected unit with the given device.
     *
     * @param device Device replacing the unit.
     * @param row Row associated with the device.
     * @param autoPair Passed on to the replace request.
     */
    void replaceDevice(GatewayInfo device, DeviceCell row, boolean autoPair)
    {
        // An incompatible device is not replaced. checkFirmwareCompatible may instead have offered
        // a firmware update.
        if (checkFirmwareCompatible(device, network, row))
        {
            row.startAnimation();
            // The connector's network is disabled before the fixture command is sent, the same as
            // in UnpairTask.start. ReplaceResultHandler receives the row to finish the animation
            // started here.
            connector.setNetworkDisabled(true);
            connector.sendFixtureCommand(device, controller, autoPair, new ReplaceResultHandler(this, row));
        }
    }

    /**
     * Refresh device and gateways information.
     *
     * @param deviceListChanged Whether device list has changed and rows need to be generated.
     * @param target Target for specific refresh.
     */
    private void refreshDevices(boolean deviceListChanged, GatewayInfo target)
    {
    	View rootView = getView();
    	if (rootView == null) return;

        // Perform refresh only if not doing it very often
        long now = System.currentTimeMillis();
        // The sizes before the rebuild serve both the throttle and the empty/non-empty comparisons
        // below.
        int sizeBefore = nearbyDevices.size();
        int gatewaysBefore = nearbyGateways.size();
        // The minimum gap is 50 ms for each listed item. For example, 6 devices and 2 gateways
        // give 400 ms, and a call 300 ms after the last refresh only sets refreshNeeded so a later
        // timer tick retries. With empty lists the gap is zero, and deviceListChanged bypasses the
        // throttle.
        if (!deviceListChanged && now - lastRefreshTime < 50 * (sizeBefore + gatewaysBefore))
        {
            refreshNeeded = true;
            return;
        }
        refreshNeeded = false;
        lastRefreshTime = now;

        // A null target rebuilds the whole device list. A target only adds that one device if it
        // is missing, and skips the gateway rebuild and row pruning below.
        if (target == null)
        {
            // Add available devices
            nearbyDevices.clear();
            // During a pairing session the list comes from the pairing page rather than from the
            // connector, and it is not sorted here.
            if (pairingSession != null)
            {
                nearbyDevices.addAll(pairingSession.updateWindowBackground());
            }
            else
            {
    	        BluetoothConnector connector = getCasa().getBluetoothConnector();
    	        if (connector != null)
    	        {
    		        for (GatewayInfo device : connector.getDevices())
    		        {
    		            // Devices without a scene are listed only when isUtilityAvailable() is
    		            // true, which matches the check in onClick.
    		            if (device.getScene() != null || getCasa().getDomain().isUtilityAvailable()) nearbyDevices.add(device);
    		        }
    		        sortDevices(5);
    	        }
            }
        }
        else
        {
            if (!nearbyDevices.contains(target)) nearbyDevices.add(target);
        }

        // The footer changes only when forced or when the list switches between empty and
        // non-empty. For example, going from 0 to 3 devices shows the list and the nearby help
        // text, while going from 3 to 5 leaves the footer alone.
        if (deviceListChanged || (sizeBefore > 0) != (nearbyDevices.size() > 0))
        {
            TextView helpText;
            helpText = rootView.findViewById(veldenia.regent.R.id.fixture_page_devices_footer);
            if (nearbyDevices.size() > 0)
            {
                rootView.findViewById(veldenia.regent.R.id.device_lamps_list).setVisibility(View.VISIBLE);
                helpText.setText(veldenia.regent.R.string.devices_nearbyDevicesHelp);
            }
            else
            {
                rootView.findViewById(veldenia.regent.R.id.device_lamps_list).setVisibility(View.GONE);
                helpText.setText(veldenia.regent.R.string.devices_emptyDevicesHelp);
            }
            updateCheckButton();
        }

        if (target == null)
        {
            // Bridges also
            nearbyGateways.clear();
            // Gateways are gathered only when isHueBlocked() is false, and resolving ones are left
            // out, just as they cannot be selected in onClick.
            if (getCasa().getDomain().isHueBlocked() == false)
            {
                for (HueGateway device : getCasa().getHueConnector().getGateways())
                {
                    if (device.getStatus() != GatewayStatus.GatewayResolving) nearbyGateways.add(device);
                }
            }

            // Update help text visibility
            if (controller == null && pairingSession == null)
            {
                // The gateways footer switches on the same empty/non-empty rule as the devices
                // footer. It is skipped when a controller or pairing session has hidden the
                // section.
                if (deviceListChanged || (gatewaysBefore > 0) != (nearbyGateways.size() > 0)) {

                    TextView helpText = rootView.findViewById(veldenia.regent.R.id.fixture_page_gateways_footer);
                    if (nearbyGateways.size() > 0) {
                        rootView.findViewById(veldenia.regent.R.id.device_gateways_list).setVisibility(View.VISIBLE);
                        helpText.setText(veldenia.regent.R.string.devices_nearbyGatewaysHelp);
                    } else {
                        rootView.findViewById(veldenia.regent.R.id.device_gateways_list).setVisibility(View.GONE);
                        helpText.setText(veldenia.regent.R.string.devices_emptyGatewaysHelp);
                    }
                }
            }

            // Remove rows of devices no longer nearby
            ArrayList<DeviceCell> toDelete = new ArrayList<>(deviceRows);
            // Looping over a copy lets rows be removed from deviceRows without a
            // ConcurrentModificationException.
            for (DeviceCell row : toDelete)
            {
                if (nearbyDevices.contains(row.getDevice()) == false)
                {
                    deviceRows.remove(row);
                }
            }

            // Remove non existing gateway rows
            ArrayList<LampViewHolder> toRemove = new ArrayList<>(gatewayRows);
            for (LampViewHolder row : toRemove) {
                if (nearbyGateways.contains(row.getGateway()) == false) {
                    gatewayRows.remove(row);
                }
            }
        }

        // Refresh scrollview
        if (devicesList != null && devicesAdapter != null)
        {
            // Invalidating and setting the same adapter again makes each list fetch and rebind all
            // its item views.
            devicesAdapter.notifyDataSetInvalidated();
            devicesList.invalidateViews();
            devicesList.setAdapter(devicesAdapter);
        }
        if (gatewaysList != null && gatewaysAdapter != null)
        {
            gatewaysAdapter.notifyDataSetInvalidated();
            gatewaysList.invalidateViews();
            gatewaysList.setAdapter(gatewaysAdapter);
        }
    }

    /**
     * Refresh views visuals.
     */
    private void refreshViews()
    {
        // The timer can fire before the view exists or after it is gone, so this returns with only
        // a log line.
        if (getView() == null)
        {
            CasaLog.info(this + "null view");
            return;
        }
        
        // While adaptersReset is still set, meaning onHide ran and onSetup has not cleared it, the
        // page leaves navigation instead of creating adapters.
        if (adaptersReset)
        {
            removeFromNavigation();
            return;
        }
        
        // Adapters are created lazily on the first tick after onSetup, once the lists have been
        // found.
        if (devicesAdapter == null)
        {
        	devicesList.invalidateViews();
            devicesAdapter = new DevicesAdapter(NearbyDevicesPage.this);
            devicesAdapter.notifyDataSetInvalidated();
            devicesList.setAdapter(devicesAdapter);
        }
        // The gateway adapter is created only under the same conditions in which onSetup left the
        // gateways section active.
        if (gatewaysAdapter == null && controller == null && pairingSession == null && getCasa().getDomain().isHueBlocked() == false)
        {
            gatewaysList.invalidateViews();
            gatewaysAdapter = new GatewaysAdapter(NearbyDevicesPage.this);
            gatewaysAdapter.notifyDataSetInvalidated();
            gatewaysList.setAdapter(gatewaysAdapter);
        }
        
        // Every row is redrawn without forcing on each tick. While scanning is restricted to a
        // unit, each row also gets the address match applied.
        for (DeviceCell cell : deviceRows)
        {
            cell.setDevice(cell.getDevice(), false);

            if (controller != null) cell.applyAddressMatch(controller);

            if (pairingSession != null)
            {
                View itemView = cell.getContainer();
                ImageView arrowView = itemView.findViewById(veldenia.regent.R.id.item_arrow);
            
                // In a pairing session, the row whose device is the one returned by
                // registerFragment() shows a check icon, and the other rows hide the arrow.
                if (cell.getDevice() == pairingSession.registerFragment())
                {
                    arrowView.setImageDrawable(UiUtils.getIcon(getCasa(), veldenia.regent.R.drawable.icon_checked));
                    arrowView.setVisibility(View.VISIBLE);
                }
                else
                {
                    arrowView.setVisibility(View.GONE);
                }
            }
        }
        
        for (LampViewHolder row : gatewayRows)
        {
            row.bind(row.getGateway());
        }
    }
    
    /**
     * Measure the height of the first item of the list.
     *
     * @param view listview to measure
     * @return height of the view or zero if could not be measured.
     */
    int measureFirstItemHeight(ListView view)
    {
        // Returns 0 when there is no adapter or it has no items, which setListHeight treats as "do
        // not resize".
        ListAdapter adapter = view.getAdapter();
        if (adapter == null) return 0;
    	if (adapter.getCount() == 0) return 0;
        
    	View layout = adapter.getView(0, null, view);
    	// UNSPECIFIED specs let the first item take its natural size, so the result is its full
    	// height without the list's limits.
    	layout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
    	        	   View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return layout.getMeasuredHeight();
    }

    /**
     * Find specific gateway row.
     *
     * @param gateway Gateway to look.
     * @return Gateway row or null if not found.
     */
    LampViewHolder findGatewayRow(HueGateway gateway)
    {
        // Rows are matched by object identity, not by equality.
        for (LampViewHolder row : gatewayRows)
        {
            if (row.getGateway() == gateway) return row;
        }
        return null;
    }

    /**
     * Resize the list to match exactly it's contents.
     *
     * @param list object to resize.
     * @param height height of the 1st item in list.
     */
    void setListHeight(ListView list, int height)
    {
        ListAdapter adapter = list.getAdapter();
        if (adapter == null) return;
        // A zero height, as returned by measureFirstItemHeight for an empty or adapter-less list,
        // leaves the layout unchanged.
        if (height == 0) return;
        
        int count = adapter.getCount();
        ViewGroup.LayoutParams params = list.getLayoutParams();

        int dividerSize = list.getDividerHeight();
        // Every item is assumed to be as tall as the first one. For example, height 48, 5 items
        // and divider 2 give 48*5 + 2*4 = 248.
        params.height = height * count + dividerSize * (count - 1);
        list.setLayoutParams(params);
        if (list.getVisibility() != View.VISIBLE) list.setVisibility(View.VISIBLE);
    }

    /**
     * Show trust warning unless the device is trusted.
     *
     * @param device Device to be paired with.
     * @param listener Listener for the expected result.
     */
    private void showTrustWarning(GatewayInfo device, ResultListener listener)
    {
        // A device that is scanning and supported skips the dialog, and the listener gets true at
        // once.
        if (device.isScanning() && device.isSupported())
        {
            listener.onResult(true);
            return;
        }

        boolean allowCancel = true;
        int messageId;
        // Unsupported devices get a prototype warning. When the network is extended grade and does
        // not allow prototypes, the stricter message is used and the cancel label id becomes -1
        // instead of btn_cancel.
        if (device.isSupported() == false)
        {
            if (network != null && network.getFirmwareGrade() == FirmwareGrade.FirmwareGradeExtended && network.allowsPrototypes() == false)
            {
                allowCancel = false;
                messageId = veldenia.regent.R.string.msg_prototypeDeviceWarning2;
            }
            else
            {
                messageId = veldenia.regent.R.string.msg_prototypeDeviceWarning;
            }
        }
        else
        {
            messageId = veldenia.regent.R.string.msg_untrustedDeviceWarning;
        }

        // CancelClickListener2 carries the result listener for the OK button. The cancel button
        // gets a null listener.
        UiUtils.showAlert(getCasa(), "TrustAlert", veldenia.regent.R.string.msg_warning, messageId,
                veldenia.regent.R.string.btn_ok, new CancelClickListener2(this, listener),
                allowCancel ? veldenia.regent.R.string.btn_cancel : -1, null);
    }

    /**
     * Pair the device to selected network.
     *
     * @param device Bluetooth device to be added.
     * @param row Row associated with the device.
     * @param network Network which the device will be added.
     * @param autoPair Whether the device is automatically paired to the network or not
     */
    void performPair(GatewayInfo device, DeviceCell row, Network2 network, boolean autoPair)
    {
        // An incompatible device is not queued. A firmware update may have been offered instead.
        if (checkFirmwareCompatible(device, network, row) == false) return;

        PairTask task = new PairTask(device, row, network, autoPair);
        
        boolean doit;
        // Adding to the queue and reading its size happen under one lock. Only the call that makes
        // the size one starts its task; every later task is only queued here.
        synchronized (pendingPairs) {
            pendingPairs.add(task);
            
            doit = pendingPairs.size() == 1;
            CasaLog.info(this + "performPair"
                    + " m_pairs.size=" + pendingPairs.size()
                    + " doit=" + doit
                    + " device=" + device);
        }
        if (doit) task.start();
    }

    /**
     * Check that given device is compatible with a network. Versions should match
     * to certain extent.
     *
     * @param device Device added.
     * @param destination Network device is added to.
     * @param row Row associated with device.
     */
    private boolean checkFirmwareCompatible(GatewayInfo device, Network2 destination, DeviceCell row)
    {
        // OK returns true. NeedsUpdate shows a message whose OK button goes to
        // ConfirmClickListener4, and returns false. Any other status returns false without a
        // message.
        CompatibilityStatus status = device.checkCompatibility(destination);
        if (status == CompatibilityStatus.CompatibilityOK) return true;
        if (status == CompatibilityStatus.CompatibilityNeedsUpdate)
        {
            ConfirmClickListener4 listener = new ConfirmClickListener4(this, device, destination, row);
            UiUtils.showMessage(getCasa(), "firmwareUpdate", veldenia.regent.R.string.msg_unitRequiresFirmwareUpdate,
                    veldenia.regent.R.string.btn_ok, listener, veldenia.regent.R.string.btn_cancel, null);
        }
        return false;
    }

    /**
     * Add device to network.
     *
     * @param device Bluetooth device to be added.
     * @param row Row associated with the device.
     * @param autoPair True is device is automatically added to network or not
     */
    void startPairing(GatewayInfo device, DeviceCell row, boolean autoPair)
    {
        // When the page's own network is admin-accessible and unlocked, the device is paired into
        // it directly.
        if (network != null && network.hasAdminAccess() && !network.isLocked())
        {
            performPair(device, row, network, autoPair);
        }
        else
        {
            // popupMenu must already exist here, which holds when this runs from the device menu
            // created in onClick.
            popupMenu.dismissMenu();

	        // Select network, inform if pair fails
            MatchingGradePredicate matchFilter = new MatchingGradePredicate(NearbyDevicesPage.this, device);
            
            // The network list is filtered by MatchingGradePredicate and anchored to the device's
            // row. TaggedItemClickListener gets the same filter, device, row and autoPair flag.
            NetworkListPage networkList = (NetworkListPage)getCasa().getUi().showPage("showNetworks", NetworkListPage.class,
                    true, true, NearbyDevicesPage.this, row.getContainer(), PopupFragment.createRect(320, 500));
            
            networkList.setFilter(matchFilter);
            networkList.setup(UiUtils.getString(getCasa(), veldenia.regent.R.string.found_selectNetwork),
                    new TaggedItemClickListener(this, matchFilter, device, row, autoPair));
        }
    }

    /**
     * Request state of the fixture and of the fixtures it refers to.
     *
     * @param fixture Fixture to refresh.
     * @param refreshed Fixtures already requested.
     * @param now Current time in milliseconds.
     */
    void refreshFixtureTree(Fixture fixture, List<Fixture> refreshed, long now)
    {
        // The fixture itself is requested without throttling. Only if that request is made are its
        // profiles and appearances requested, with throttling and without walking further.
        if (refreshFixture(fixture, refreshed, false, now))
        {
            List<Integer> linkedIds = fixture.getProfiles();
            List<Integer> appearanceIds = fixture.getAppearances();
            if (linkedIds != null)
            {
                for (Integer id : linkedIds)
                {
                    // Null ids are skipped, and getOrLoadFixture resolves each id before the
                    // loaded check in refreshFixture.
                    if (id != null) refreshFixture(getCasa().getDomain().getOrLoadFixture(id.intValue()), refreshed, true, now);
                }
            }
            if (appearanceIds != null)
            {
                for (Integer id : appearanceIds)
                {
                    if (id != null) refreshFixture(getCasa().getDomain().getOrLoadFixture(id.intValue()), refreshed, true, now);
                }
            }
        }
    }

    /**
     * Request state of a single fixture.
     *
     * @param fixture Fixture to refresh.
     * @param refreshed Fixtures already requested.
     * @param throttled Skip fixtures refreshed within the last 10 seconds.
     * @param now Current time in milliseconds.
     * @return True if the request was made.
     */
    private boolean refreshFixture(Fixture fixture, List<Fixture> refreshed, boolean throttled, long now)
    {
        // A fixture is skipped if it is null, not yet loaded, or already requested in this pass.
        // When throttled, it is also skipped if loaded within the last 10 s: loaded at 1000 with
        // now 9000 gives 11000 < 9000, so it is skipped, while now 12000 gives a request.
        if (fixture != null && fixture.isLoaded() && !refreshed.contains(fixture)
                && (!throttled || fixture.getLoadTime() + 10000L < now))
        {
            refreshed.add(fixture);
            getCasa().getDomain().loadFixture(fixture, null);
            return true;
        }
        return false;
    }

    /**
     * Sort the nearby devices.
     *
     * @param tries Number of tries if sort fails.
     */
    private void sortDevices(int tries)
    {
        // Lists with fewer than two entries are left as they are. Config mode uses the pairing
        // page's ordering, and list mode uses the devices' natural order.
        if (nearbyDevices.size() > 1)
        {
            try
            {
                if (configMode)
                {
                	PairingPage.sortDevices(nearbyDevices);
                }
                else
                {
                	Collections.sort(nearbyDevices);
                }
            }
            catch (Exception e)
            {
                CasaLog.error(this + " sortDevices " + tries + " failed " + e, e);
                // Each failure is logged and retried with one fewer try. Called with 5, the sort
                // runs at most 6 times, and a last failure leaves the list in its current order.
                if (tries > 0) sortDevices(tries - 1);
            }
        }
    }

    /**
     * Change action bar to match state.
     */
    private void updateActionBar()
    {
        // Does nothing when there is no action bar. Otherwise it clears and rebuilds the bar each
        // time it runs.
        PageActionBar pa = getActionBarHelper();
        if (pa != null)
        {
            pa.clearAll(false);
            pa.setTitle(UiUtils.getString(getCasa(), pairingSession == null ? veldenia.regent.R.string.devices_title : veldenia.regent.R.string.pairing_select_title));
            pa.setLeft(UiUtils.getString(getCasa(), veldenia.regent.R.string.btn_back), "back",
                    UiUtils.getIcon(getCasa(), veldenia.regent.R.drawable.icon_back), NearbyDevicesPage.this, true);
            if (pairingSession == null)
            {
                // The right button toggles mode: its tag names the mode a tap switches to, and
                // onClick reads that tag.
                pa.setRight("", configMode ? "list" : "config",
                        UiUtils.getIcon(getCasa(), configMode ? veldenia.regent.R.drawable.icon_name : veldenia.regent.R.drawable.icon_signal),
                        NearbyDevicesPage.this, true);
            }
        }
    }

    /**
     * Open firmware update page for the given object.
     *
     * @param device Device to be updated.
     * @param unit Unit needing an update.
     * @param firmwareGrade Firmware grade to update the device with.
     * @param row Row associated with device.
     * @param newWindow Force to open in a new window.
     * @param addon True is addon firmware is wanted to be updated as well.
     * @param vendor True if vendor data is wanted to be updated as well.
     */
    final void openUpdatePage(GatewayInfo device, Fixture unit, FirmwareGrade firmwareGrade, DeviceCell row,
            boolean newWindow, boolean addon, boolean vendor)
    {
        // A null device or row returns before anything else. popupMenu must exist, because it is
        // dismissed next.
        if (device == null || row == null) return;
        
        popupMenu.dismissMenu();
        
        Network2 network = device.getNetworkInfo();
        // When the network upgrade page opens instead, no update page is opened.
        if (getCasa().getUi().showNetworkUpgrade(network, this, row.getContainer(), FirmwareProtocol.getCurrentValue())) return;

        UpdateProcess process = new UpdateProcess(device, unit, firmwareGrade, addon, vendor);
        
        UI pm = getCasa().getUi();
        // With newWindow, the update page opens as a child of this page, anchored to the row.
        // Otherwise it opens in the parent popup with no anchor.
        UpdatePage updatePage = (UpdatePage)pm.showPage("UpdatePage", UpdatePage.class, true, true,
                newWindow ? NearbyDevicesPage.this : getParentPopup(), newWindow ? row.getContainer() : null, PopupFragment.createRect(320, 440));

        updatePage.setGateway(process);
    }

    // Timer stuff
    /**
     * Initialize timer.
     */
    private void startTimer()
    {
        // Only one timer runs at a time. Calling this again while it runs does nothing, and the
        // first tick comes after 1000 ms, then every 1000 ms.
        if (refreshTimer != null) return;
        refreshTimer = new Timer();
        refreshTask = new PageTimerTask(NearbyDevicesPage.this);
        refreshTimer.schedule(refreshTask, 1000, 1000);
    }

    /**
     * Stop timer.
     */
    private void stopTimer()
    {
        // Clearing the fields lets startTimer create a new timer on the next onSetup, and makes
        // run() log instead of refreshing if a tick arrives late.
        refreshPending = false;

        if (refreshTask != null)
        {
            refreshTask.cancel();
            refreshTask = null;
        }
        if (refreshTimer != null)
        {
            refreshTimer.purge();
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    @Override
    public void run()
    {
        try
        {
            // A null refreshTimer means stopTimer has run, so a late tick only logs.
            if (refreshTimer != null)
            {
                refreshViews();
                if (refreshNeeded) refreshDevices(false, null);
                updateFirmwareText();
                // The action bar is not rebuilt while the Bluetooth connector reports that it is
                // in the background.
                if (!getCasa().getBluetoothConnector().isInBackground()) updateActionBar();
            }
            else
            {
                CasaLog.info(this + "timer thread still running");
            }
        }
        catch (Throwable ex)
        {
            CasaLog.error(this + " run: " + ex, ex);
        }
        finally
        {
            // Any failure during a tick is logged and does not end the timer. refreshPending is
            // cleared whether the tick succeeds or fails.
            refreshPending = false;
        }
    }

    // Firmware list stuff

    /**
     * Find row associated with device.
     *
     * @param device Device to look.
     * @return Row or null if not found.
     */
    DeviceCell findRow(GatewayInfo device)
    {
        // Returns the first row whose device is the same object, or whose device has an equal
        // gateway model, so two devices with the same model share one row.
        for (DeviceCell row : deviceRows)
        {
            if (row.getDevice() == device) return row;
            if (UiUtils.isEqual(row.getDevice().getGatewayModel(), device.getGatewayModel())) return row;
        }
        return null;
    }

    /**
     * Determine whether device is identifiable or not.
     *
     * @param device Device to check.
     * @return True if device can be identified (typically blinked somehow).
     */
    private boolean isIdentifiable(GatewayInfo device)
    {
        // A disconnected device cannot be identified. For a paired device the result depends on
        // its network, and for an unpaired one on whether the connector can send to it, so the
        // connector must already be set.
        if (device.isConnected() == false) return false;
        
        if (device.isPaired())
        {
            Network2 network = device.getNetworkInfo();
            return (network != null && network.supportsIdentify());
        }

        return connector.canSend(device);
    }

    /**
     * Update firmware version on the view.
     */
    private void updateFirmwareText()
    {
        int appVer = getCasa().getDomain().getFirmware();
        int libVer = getCasa().getDomain().getExtendedFirmware();

        // Two lines, app firmware then extended firmware. Any value of zero or below shows "?", so
        // with both unknown the text is "?\n?".
        String text = (appVer > 0 ? UiUtils.formatVersion(appVer) : "?") + "\n" + (libVer > 0 ? UiUtils.formatVersion(libVer) : "?");
        if (firmwareVersionText != null)
        {
            // The text is set only when it changes, so the view is not updated on every tick.
            if (!UiUtils.isEqual(text, firmwareVersionText.getText()))
            {
                firmwareVersionText.setText(text);
            }
        }
    }

    @Override
    public String toString()
    {
        // Used as the prefix of every log line from this page.
        return "NearbyDevicesPage: ";
    }

    /**
     * Remove unit from current network.
     *
     * @param device Device to remove.
     * @param row    Row which needs updating.
     */
    private void unpairDevice(GatewayInfo device, DeviceCell row)
    {
        if (device == null) return;

        // Without network info or admin access, the unpair page asks for more. Otherwise the
        // unpair is queued and sent directly.
        if (device.getNetworkInfo() == null || device.getNetworkInfo().hasAdminAccess() == false)
        {
            openUnpairPage(device, row);
        }
        else
        {
            startUnpairDirect(device, row);
        }
    }
    
    /**
     * Open unpair page.
     *
     * @param device Device selected to unpair.
     * @param row Device row.
     */
    private void openUnpairPage(GatewayInfo device, DeviceCell row)
    {
        // The row becomes the selection again before the menu is dismissed, and the unpair page is
        // anchored to the row's container.
        ViewGroup container = row.getContainer();
        
        selectedRow = row;
        popupMenu.dismissMenu();
        UnpairPage unpair = (UnpairPage)getCasa().getUi().showPage("unpairPage", UnpairPage.class,
                true, true, NearbyDevicesPage.this, container, PopupFragment.createRect(320, 440));
        unpair.setDevice(device);
    }
    
    /**
     * Set unit to unpair state.
     *
     * @param device Device to unpair.
     * @param row Row associated with the lamp.
     */
    private void startUnpairDirect(GatewayInfo device, DeviceCell row)
    {
        // Same queue rule as performPair: only the task that makes pendingUnpairs size one starts
        // here.
        UnpairTask task = new UnpairTask(device, row);
        boolean doit;
        synchronized(pendingUnpairs)
        {
            pendingUnpairs.add(task);
            doit = pendingUnpairs.size() == 1;
            
            CasaLog.info(this + "startUnpairDirect"
                    + " m_unpairs.size=" + pendingUnpairs.size()
                    + " doit=" + doit
                    + " device=" + device);
        }
        if (doit) task.start();
    }

    /**
     * Ask confirmation for an administrative unpair.
     *
     * @param device Device to unpair.
     * @param row Selected row.
     */
    void confirmAdminUnpair(GatewayInfo device, DeviceCell row)
    {
        // A null device shows no dialog. On OK, DialogConfirmListener receives the device and row.
        if (device == null) return;

        UiUtils.showTextAlert(getCasa(), "AdminUnpair", "Administrative unpair",
                "Perform administrative unpair using your admin account?\n\nInternet connection is required and operation will be recorded to cloud.",
                veldenia.regent.R.string.btn_ok, new DialogConfirmListener(this, device, row), veldenia.regent.R.string.btn_cancel, null);
    }

    /**
     * Perform administrative unpair of the device.
     *
     * @param device Device to unpair.
     * @param row Selected row.
     */
    void adminUnpair(GatewayInfo device, DeviceCell row)
    {
        // Any dialog still showing, such as the confirmation, is closed before the progress dialog
        // opens.
        UiUtils.dismissActiveDialog();

        LayoutInflater inflater = getCasa().getLayoutInflater();
        View dialogView = inflater.inflate(veldenia.regent.R.layout.dialog_activity, null);
        
        androidx.appcompat.app.AlertDialog.Builder builder = UiUtils.createDialogBuilder(getCasa(), -1,
            "Unpairing", -1,
            "Connecting to device and cloud...", -1, null,
            veldenia.regent.R.string.btn_cancel, null);
        builder.setView(dialogView);
        
        UiUtils.DialogHandle handle = UiUtils.showDialog(getCasa(), "AdminUnpairDo", builder, false);
        // The row animates while the request runs, and ConnectedCallback gets the dialog handle
        // and row to finish the operation.
        row.startAnimation();
        getCasa().getBluetoothConnector().sendRequest(device, new ConnectedCallback(this, handle, row));
    }

    /**
     * Attempt to pair the given gateway.
     *
     * @param gateway Gateway to pair.
     */
    private void pairGateway(LampViewHolder gateway)
    {
        if (gateway == null || gateway.getGateway() == null) return;

        Rect r = PopupFragment.createRect(320, 400);
        
        // With a page network, admin access is requested first and HueGatewayOpener opens the
        // gateway page. Without a network, the page opens at once with no network.
        if (network != null)
        {
            network.requestAccess(AccessRole.RoleAdmin, new HueGatewayOpener(this, gateway, r));
        }
        else
        {
            HueGatewayPage page = (HueGatewayPage)getCasa().getUi().showPage("HueGatewayPage", HueGatewayPage.class, true, true, NearbyDevicesPage.this, gateway.getRoot(), r);
            page.setup(gateway.getGateway(), null);
        }
    }
    
    /**
     * Unpair unit from the gateway.
     *
     * @param gateway Gateway to pair.
     */
    private void unpairGateway(LampViewHolder gateway)
    {
        if (gateway == null) {
            return;
        }

        HueGateway hueGateway = gateway.getGateway();
        if (hueGateway == null) {
            return;
        }

        // Unpairing uses the gateway's own network, not the page's, and returns silently if the
        // row, gateway or network is missing.
        Network2 network = hueGateway.getNetwork();
        if (network == null) {
            return;
        }
        network.requestAccess(AccessRole.RoleAdmin, new HueConnectCallback(this, network, gateway, hueGateway));
    }

    /**
     * Find new lights the button was clicked on
     *
     * @param gateway the gateway row which was selected
     */
    private void findNewLights(LampViewHolder gateway)
    {
        if (gateway != null)
        {
            HueGateway hueGateway = gateway.getGateway();
            if (hueGateway != null)
            {
                // Starts the search and shows a long toast. No result is waited for here.
                hueGateway.findNewLights();
                
                Toast toast = Toast.makeText(getCasa(), veldenia.regent.R.string.devices_findingNewLights, Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * Update state of the check for updates button.
     */
    final void updateCheckButton()
    {
        TextView button = checkForUpdatesText;
        
        // The button is disabled only when no devices are listed. checkForUpdatesText must have
        // been set by onSetup.
        boolean disabled = nearbyDevices.size() == 0;
        Drawable original = null;
        Drawable[] buttonDrawables = button.getCompoundDrawablesRelative();
        // mutate() gives this button its own drawable state, so the color filter does not change
        // other users of the same drawable.
        if (buttonDrawables[0] != null) original = buttonDrawables[0].mutate();

        if (disabled)
        {
            button.setTextColor(UiUtils.getResources(getCasa()).getColor(veldenia.regent.R.color.buttondisabled));
            if (original != null) original.setColorFilter(UiUtils.disabledColorFilter);
            button.setAlpha(0.5F);
            button.setEnabled(false);
        }
        else
        {
            button.setTextColor(UiUtils.getResources(getCasa()).getColor(veldenia.regent.R.color.black));
            if (original != null) getCasa().getUi().tintView(button, true);
            button.setAlpha(1.0F);
            button.setEnabled(true);
        }
        
        // After a check has run, the checked icon is placed at the end of the button and the start
        // drawable is kept.
        if (updateChecked)
        {
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(original, null,
                    UiUtils.getIcon(getCasa(), veldenia.regent.R.drawable.icon_checked), null);
        }
        
    }
}
