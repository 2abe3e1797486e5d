/*
 * Runs a network through an extended-firmware upgrade as a state machine kept in state. onSetup
 * schedules a PollingTask built from the page every 1000 ms, and run calls advanceState and then
 * refreshView. advanceState checks the CPU and firmware of the timeout-sensor units, pushes
 * firmware through one connected unit at a time, then pairs gateway-only devices and updates
 * switches against the extended network. refreshView redraws the title, info text, progress bar
 * and action bar for the new state. The user moves past the waiting points with the action bar's
 * right button, routed through onClick and onActionClicked. UpdateProcess reports back through
 * onLevelChanged, which hides finished units so the next poll can count them.
 */
package veldenia.ambi.pages;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import veldenia.ambi.connection.GatewayInfo;
import veldenia.ambi.connection.GatewayState;
import veldenia.ambi.gateway.bluetooth.BluetoothGateway;
import veldenia.ambi.gateway.bluetooth.BluetoothGatewayDevice;
import veldenia.ambi.gateway.bluetooth.CpuType;
import veldenia.ambi.gateway.bluetooth.LevelListener;
import veldenia.ambi.gateway.bluetooth.UpdateProcess;
import veldenia.ambi.gateway.bluetooth.UpdateState;
import veldenia.ambi.gateway.bluetooth.command.CommandGateway;
import veldenia.ambi.gateway.bluetooth.command.HandshakeConnector;
import veldenia.ambi.model.FirmwareGrade;
import veldenia.ambi.model.FirmwarePackage;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Unit;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements LevelListener to receive progress from the UpdateProcess objects it starts, and
 * Runnable so a polling task can step it.
 */
public class ExtendedUpgradePage
extends     PopupFragment
implements  LevelListener, Runnable
{
    /**
     * Network being upgraded, set by setNetwork; findExtendedNetwork matches its visitor key to
     * locate the extended counterpart.
     */
    private Network2                    network                 = null;
    /**
     * Holds only the units of network that have a timeout sensor; the eligibility check and the
     * hidden-unit count in the firmware phase run over this list, not the whole network.
     */
    private final List<Unit>            units                   = new ArrayList<>();
    /**
     * Extended-grade counterpart of network, found by findExtendedNetwork or supplied through
     * onClick; pairNextUnit and updateSwitches return at once while it is null.
     */
    private Network2                    extendedNetwork         = null;

    /**
     * Timer and task exist only between onSetup and onHide; startTimer returns early when timer is
     * already set, so at most one task polls.
     */
    private Timer                       timer                   = null;
    private TimerTask                   timerTask               = null;
    
    private ProgressBar                 progressBar             = null;
            /**
             * Current step; null until setNetwork runs, and refreshView and updateNavigation
             * switch on it, which throws NullPointerException for a null enum.
             */
            UpgradeState                state;
            /**
             * Progress counter whose meaning follows the state: units with a known CPU during the
             * eligibility check, units paired in PairingDevices, switches in UpdatingSwitches; it
             * is reset to 0 on entering each of those phases.
             */
            int                         processedCount;
    /**
     * Counts eligible units during the eligibility check, then is reused in the firmware phase for
     * the number of hidden, already updated units.
     */
    private int                         eligibleCount;
    /**
     * unitCount counts each non-switch unit, with or without a timeout sensor, while switchCount
     * counts only switch units that have one.
     */
    private int                         unitCount;
    private int                         switchCount;
            /**
             * Device being paired or updated; while it is non-null pairNextUnit and updateSwitches
             * return at once, so one device is handled at a time. A failed update clears it.
             */
            BluetoothGatewayDevice      pairingDevice           = null;
    /**
     * Running UpdateProcess, if any; startFirmwareUpdate will not start another while it is set,
     * and it is cleared when an update verifies, succeeds or fails, or when the page stops.
     */
    private UpdateProcess               firmwareUpdater         = null;
    private TextView                    titleView               = null;
    private TextView                    infoView                = null;
    private TextView                    cancelButton            = null;
    /**
     * Comma-separated names of the units rejected for their CPU, appended to the failure text in
     * refreshView.
     */
    private String                      incompatibleUnits;

    /**
     * Upgrade steps in rough order; the Check and UpdateFirmware states are re-evaluated on each
     * poll, the two Failed states stop all work, and Starting, UpdateReady, NetworkReady and
     * Complete wait for the action button.
     */
    public enum UpgradeState
    {
        UpgradeStateStarting,
        UpgradeStateCheckEligibility,
        UpgradeStateCheckEligibilityFailedNRF51,
        UpgradeStateCheckEligibilityFailedVersion,
        UpgradeStateUpdateFirmware,
        UpgradeStateUpdateFirmwareWaiting,
        UpgradeStateUpdateReady,
        UpgradeStateNetworkReady,
        UpgradeStatePairingDevices,
        UpgradeStateUpdatingSwitches,
        UpgradeStateUpdatingSwitchesWait,
        UpgradeStateComplete
    }

    // --------------------------------------------------------------------------------------------

    @Override
    public View createChildView(LayoutInflater          inflater, 
                                ViewGroup               container, 
                                Bundle                  savedInstanceState)
    {
        // Uses the toString prefix, so the log reads ExtendedUpgradePage: onCreateView.
        CasaLog.info(this + "onCreateView");
        View result = inflater.inflate(R.layout.network_extended_upgrade_page, container, false);
        return result;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Stopping the page aborts a firmware transfer in progress; clearing the field lets
        // startFirmwareUpdate start a fresh one later.
        if (firmwareUpdater != null)
        {
            firmwareUpdater.stop();
            firmwareUpdater = null;
        }
    }

    /**
     * Resets the page to Starting and derives the counts from the network's units. Example: two
     * lamps with a timeout sensor, one lamp without and one switch with a sensor give units of
     * size 3, unitCount 3 and switchCount 1. The network must be non-null, because its unit list
     * is read at once.
     */
    public void setNetwork(Network2 network)
    {
        this.network = network;
        this.units.clear();
        this.state      = UpgradeState.UpgradeStateStarting;
        this.unitCount  = 0;
        this.switchCount= 0;
        
        for (Unit unit : this.network.getUnitList())
        {
            if (unit.hasTimeoutSensor())
                this.units.add(unit);

            if (unit.getFixture().isSwitchType())
            {
                if (unit.hasTimeoutSensor())
                    switchCount++;
            }
            else
                unitCount++;
        }
    }

    /**
     * Rebuilds the action bar only when the base class reports a change. The right button, tagged
     * "add", carries Start, Continue or Done in the states that wait for the user and is absent
     * while work runs; the back button, tagged "back", is dropped only during pairing and switch
     * updating.
     */
    @Override
    public boolean updateNavigation(boolean force)
    {
        if (super.updateNavigation(force))
        {
            PageActionBar   actionBar = getActionBarHelper();

            if (actionBar != null)
            {
                Network2        network = this.network;

                actionBar.setTitleText((network != null) ? network.name() : "");
                actionBar.clearAll(false);

                String          buttonText  = null;
                boolean         showBack    = true;

                switch (this.state)
                {
                case UpgradeStateStarting:
                default:
                    buttonText  = UiUtils.getString(getCasa(), R.string.btn_start);
                    break;

                case UpgradeStateCheckEligibility:
                case UpgradeStateCheckEligibilityFailedNRF51:
                case UpgradeStateCheckEligibilityFailedVersion:
                case UpgradeStateUpdateFirmware:
                case UpgradeStateUpdateFirmwareWaiting:
                    buttonText  = null;
                    break;

                case UpgradeStatePairingDevices:
                case UpgradeStateUpdatingSwitches:
                case UpgradeStateUpdatingSwitchesWait:
                    buttonText  = null;
                    showBack    = false;
                    break;

                case UpgradeStateUpdateReady:
                case UpgradeStateNetworkReady:
                    buttonText  = UiUtils.getString(getCasa(), R.string.btn_continue);
                    break;

                case UpgradeStateComplete:
                    buttonText  = UiUtils.getString(getCasa(), R.string.btn_done);
                    break;
                }

                if (buttonText != null)
                {
                    actionBar.setRight(buttonText, "add", null, this, true);
                }
                if (showBack)
                {
                    actionBar.setLeft(UiUtils.getString(getCasa(), R.string.btn_back), "back", UiUtils.getDrawable(getCasa(), R.drawable.icon_back), this, true);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    void onSetup()
    {
        // Keeps the screen on for the whole upgrade; onHide clears the flag again.
        getCasa().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getCasa().getUi().setPageOpening(true);

        View anchor = getView();
        // Without a view, nothing is wired and the timer is not started.
        if (anchor == null)
            return;

        anchor.setBackgroundColor(UiUtils.getThemedContext(getCasa()).getColor(R.color.lightbackground));

        // Registers the page with the domain; onHide undoes this with cancelEvent.
        getCasa().getDomain().dispatchEvent(this);

        this.progressBar = anchor.findViewById(R.id.extended_upgrade_activity);
        // The progress bar starts invisible; refreshView sets its alpha per state.
        this.progressBar.setAlpha(0f);

        this.titleView  = anchor.findViewById(R.id.extended_upgrade_title);
        this.infoView   = anchor.findViewById(R.id.extended_upgrade_info);

        this.cancelButton = anchor.findViewById(R.id.extended_upgrade_cancel);
        this.cancelButton.setOnClickListener(this);

        // The first draw skips updateNavigation; the timer task follows straight away because it
        // is scheduled with zero delay.
        refreshView(false);
        startTimer();
    }

    @Override
    public void onHide()
    {
        // Undoes onSetup: clears the screen-on flag, stops polling and cancels the domain
        // registration, so no step runs while the page is hidden. A running firmware update is
        // stopped only in onStop.
        getCasa().getUi().setPageOpening(false);

        super.onHide();
        getCasa().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        stopTimer();
        getCasa().getDomain().cancelEvent(this);
    }

    @Override
    public void onClick(View sender)
    {
        // Dispatches on the sender's tag. "back" and "add" are compared by reference with the
        // literals handed to the action bar in updateNavigation. Any other sender whose tag is a
        // Network2 supplies the extended network and moves the page to NetworkReady.
        Object  tag = sender.getTag();
        
        if (tag == "back")
            UiUtils.navigateBack(getCasa(), getParentPopup(), this);
        else if (tag == "add")
            onActionClicked();
        else if (tag == "cancel")
        {
            // A "cancel" sender carries the network to remove under the network_closed key.
            tag = sender.getTag(R.string.network_closed);
            if (tag instanceof Network2)
            {
                Network2    network = (Network2)tag;
                network.removeNetwork();
            }
        }
        else if (sender.getId() == R.id.extended_upgrade_cancel)
        {
            showCancelConfirm();
        }
        else
        {
            tag = sender.getTag();
            if (tag instanceof Network2)
            {
                Network2    network = (Network2)tag;
                setExtendedNetwork(network);
            }
        }
    }

    private void showCancelConfirm()
    {
        // Dismisses open dialogs first so only this confirmation shows; Yes goes to a
        // DismissClickListener3 built on this page, and No does nothing.
        UiUtils.dismissDialogs();
        UiUtils.showConfirmDialog(
                getCasa(),
                "ExtendedUpgradeCancel",
                R.string.networkUpgrade_cancel_confirm,
                R.string.btn_yes,
                new DismissClickListener3(this),
                R.string.btn_no,
                null
        );
    }

    // --------------------------------------------------------------------------------------------

    private void onActionClicked()
    {
        // Right-button action per waiting state; updateNavigation shows no right button in the
        // other states, so they fall to default.
        switch (this.state)
        {
        case UpgradeStateStarting:
            moveToEligibilityCheck();
            break;

        case UpgradeStateUpdateReady:
            openNetworkPage();
            break;

        case UpgradeStateNetworkReady:
            showNetworkReadyWarning();
            break;

        case UpgradeStateComplete:
            openNetwork();
            break;

        default:
            break;
        }
    }
    
    private void moveToEligibilityCheck()
    {
        // Only sets the state; the check itself runs on the next poll in advanceState.
        this.state = UpgradeState.UpgradeStateCheckEligibility;
        refreshView(true);
    }
    
    private void moveToNetworkReady()
    {
        this.state = UpgradeState.UpgradeStateNetworkReady;
        refreshView(true);
    }

    private void showNetworkReadyWarning()
    {
        // OK hands off to a DialogButtonListener built on this page; Cancel leaves the page in
        // NetworkReady.
        UiUtils.showConfirmDialog(
                getCasa(),
                "UpgradeWarning", 
                R.string.networkUpgrade_networkReady_warning, 
                R.string.btn_ok, 
                new DialogButtonListener(this), 
                R.string.btn_cancel, 
                null
        );
    }

    final void startUpgrade()
    {
        // With unitCount 0 it goes straight to PairingDevices, where pairNextUnit finds
        // processedCount 0 >= unitCount 0 and moves on to switches or Complete. Otherwise the
        // domain's extended firmware value becomes the count passed to startPairing.
        if (this.unitCount > 0)
            startPairing(getCasa().getDomain().getExtendedFirmware());
        else
        {
            this.state          = UpgradeState.UpgradeStatePairingDevices;
            this.processedCount = 0;
            
            refreshView(true);
        }
    }
    
    /**
     * Needs a CommandGateway whose state is at least Connected in GatewayState ordinal order;
     * otherwise it shows a connection-required notice and changes nothing. A gatewayCount of 0
     * makes each unit visible again, notifies it and leaves the page; any other count resets
     * processedCount and enters PairingDevices.
     */
    void startPairing(int gatewayCount)
    {
        Network2            draft = this.network;
        BluetoothGateway    gateway = (draft != null) ? draft.getGatewayManager().getBluetoothGateway() : null;

        if (!(gateway instanceof CommandGateway) || (gateway.getGatewayState().ordinal() < GatewayState.GatewayStateConnected.ordinal()))
        {
            UiUtils.dismissDialogs();
            UiUtils.showConfirmDialog(
                    getCasa(), 
                    "UpgradeConnectionWarning", 
                    R.string.networkUpgrade_networkReady_connectionRequired,
                    R.string.btn_ok, 
                    null, 
                    -1, 
                    null);

            return;
        }
        
        ((CommandGateway)gateway).executeExtendedUpgrade(gatewayCount);
        if (gatewayCount == 0)
        {
            for (Unit unit : this.network.copyUnits())
            {
                unit.setHidden(false);
                unit.notifyStateChanged();
            }
            UiUtils.navigateBack(getCasa(), getParentPopup(), this);
        }
        else
        {
            this.state          = UpgradeState.UpgradeStatePairingDevices;
            this.processedCount = 0;

            refreshView(true);
        }
    }
    
    final void startDeviceUpdate()
    {
        // Updates pairingDevice itself to the Extended grade, with this page as listener so
        // onLevelChanged sees the progress; pairingDevice must already be set.
        this.firmwareUpdater  = new UpdateProcess(this.pairingDevice, null, FirmwareGrade.FirmwareGradeExtended, false, false);
        this.firmwareUpdater.setListener(this);

        this.firmwareUpdater.start();
    }

    private void openNetwork()
    {
        // Done action of the Complete state: shows the extended network.
        getCasa().getUi().openNetwork(this.extendedNetwork, true);
    }
    
    private void openNetworkPage()
    {
        // With no extended network yet, it builds an Extended-grade network copied from the source
        // network and opens NetworkPage in extended-upgrade mode with this page passed along;
        // otherwise it goes straight to NetworkReady.
        if (this.extendedNetwork == null)
        {
            Network2 inner = getCasa().getDomain().createNetwork();
            inner.setGrade(FirmwareGrade.FirmwareGradeExtended);
            inner.copyFrom(this.network);
            
            NetworkPage countField = (NetworkPage)getCasa().getUi().showPage("NetworkPage", NetworkPage.class, true, true, this.getParentPopup(), null, null);
            countField.open(inner, FirmwareGrade.FirmwareGradeExtended, NetworkPage.PageMode.NetworkPageModeExtendedUpgrade, this);
        }
        else
            moveToNetworkReady();
    }

    private void setExtendedNetwork(Network2 network)
    {
        this.extendedNetwork    = network;
        // A null network is stored but leaves the state unchanged.
        if (this.extendedNetwork != null)
            moveToNetworkReady();
    }

    private void pairUnit(Unit unit, UpgradeState nextState)
    {
        // Pairs through pairingDevice with a ReconnectCallback that carries the state to move to
        // afterwards; a null unit is ignored.
        if (unit != null)
            this.pairingDevice.pairUnit(unit, true, new ReconnectCallback(this, nextState));
    }
    
    private void pairNextUnit()
    {
        // One pairing step per poll. When processedCount reaches unitCount, it moves to
        // UpdatingSwitches (resetting the counter) if any switch has a timeout sensor, and
        // otherwise to Complete. Otherwise it pairs the unit of the chosen device.
        if ((this.pairingDevice != null) || (this.extendedNetwork == null))
            return;

        if (this.processedCount >= this.unitCount)
        {
            if (this.switchCount > 0)
            {
                this.processedCount = 0;
                this.state = UpgradeState.UpgradeStateUpdatingSwitches;
            }
            else
                this.state = UpgradeState.UpgradeStateComplete;
            refreshView(true);
            return;
        }

        for (BluetoothGatewayDevice device : getCasa().getBluetoothConnector().getDevices())
        {
            // Candidates are gateway-only devices that are not idle and whose gateway model, as
            // hex, names a unit of the extended network.
            if ((device.isGatewayOnly()) && (!device.isIdle()))
            {
                String  address = device.getGatewayModel().toHex();
                Unit    unit = this.extendedNetwork.findUnitByAddress(address);

                if (unit != null)
                {
                    // Keeps the highest firmware version; on a tie the device seen first stays.
                    if ((this.pairingDevice == null) || (device.getFirmwareVersion() > this.pairingDevice.getFirmwareVersion()))
                        this.pairingDevice = device;
                    
                }
            }
        }
        
        if (this.pairingDevice != null)
        {
            Unit    unit = this.extendedNetwork.findUnitByAddress(this.pairingDevice.getGatewayModel());

            CasaLog.info(this + " pairNextUnit: device=" + this.pairingDevice + ", unit=" + unit);
            pairUnit(unit, null);
        }
    }

    private void updateSwitches()
    {
        // Switch counterpart of pairNextUnit: it finishes with Complete once processedCount
        // reaches switchCount, and otherwise sends a firmware query to the chosen switch.
        if ((this.pairingDevice != null) || (this.extendedNetwork == null))
            return;

        if (this.processedCount >= this.switchCount)
        {
            this.state = UpgradeState.UpgradeStateComplete;
            refreshView(true);
            return;
        }
        
        for (BluetoothGatewayDevice device : getCasa().getBluetoothConnector().getDevices())
        {
            // getNetworkInfo is compared with the source network by identity, not by content; the
            // device must also have a switch scene and a unit in the extended network.
            if ((!device.isGatewayOnly()) && (device.getNetworkInfo() == this.network))
            {
                if ( (device.getScene() != null) && (device.getScene().isSwitchType()) )
                {
                    if ((this.extendedNetwork.findUnitByAddress(device.getGatewayModel()) != null))
                    {
                        if ((this.pairingDevice == null) || (device.getFirmwareVersion() > this.pairingDevice.getFirmwareVersion()))
                            this.pairingDevice = device;
                    }
                }
            }
        }
        
        // The highest firmware version among the matches is queried; with no match, the next poll
        // scans again.
        if (this.pairingDevice != null)
            this.pairingDevice.sendFirmwareQuery(new BluetoothStateListener(this));
    }

    private void awaitSwitchUpdate()
    {
        // Called after a switch's update finishes and on each poll in UpdatingSwitchesWait. It
        // pairs the switch's unit, returning to UpdatingSwitches, only once the connector lists a
        // gateway-only device for that unit's address; until then the next poll retries.
        if ((this.extendedNetwork != null) && (this.pairingDevice != null))
        {
            this.state  = UpgradeState.UpgradeStateUpdatingSwitchesWait;
            Unit    unit = this.extendedNetwork.findUnitByAddress(this.pairingDevice.getGatewayModel());

            if (unit != null)
            {
                BluetoothGatewayDevice found = getCasa().getBluetoothConnector().findByIdentity(unit.getAddress());
                if ((found != null) && found.isGatewayOnly())
                    pairUnit(unit, UpgradeState.UpgradeStateUpdatingSwitches);
            }
        }
    }

    private void advanceState()
    {
        // One call can pass through several phases, because each later test reads the state an
        // earlier block just set.
        if (this.state == UpgradeState.UpgradeStateCheckEligibility)
        {
            String  incompatibleString = "";
            
            int     incompatibleCount = 0;
            
            this.eligibleCount = 0;
            this.processedCount = 0;
            // A unit with a known CPU is rejected on nRF51, or on nRF52 with a non-zero addon
            // firmware value. Example: four units, three with a known CPU, one of them nRF51, give
            // processedCount 3 and eligibleCount 2.
            for (Unit unit : this.units)
            {
                // non-switch units need firmware 6412 or newer
                if ( (!unit.getFixture().isSwitchType()) && (unit.getFirmware() < 6412) )
                    incompatibleCount++;
                
                if (unit.getCpuType() != CpuType.CPU_unknown)
                {
                    this.processedCount++;
                    
                    if ((unit.getCpuType() == CpuType.CPU_nRF51) || ((unit.getCpuType() == CpuType.CPU_nRF52) && (unit.getFixture().getAddonFirmwareValue() != 0)))
                    {
                        if (incompatibleString.length() > 0)
                            incompatibleString += ", ";
                        
                        incompatibleString += unit.name();
                    }
                    else
                        this.eligibleCount++;
                }
            }

            this.incompatibleUnits = incompatibleString;
        
            // Waits until every unit reports its CPU type; meanwhile the title shows
            // processedCount of units.size(), for example 3 of 4.
            if (this.processedCount < this.units.size())
                return;

            this.network.postDeadline();
            
            // CPU failures take precedence over the firmware-version failure. Once all four are
            // known and one is nRF51, eligibleCount 3 < 4 gives FailedNRF51, and the info text
            // reports 4 - 3 = 1 unit.
            if (this.eligibleCount < this.processedCount)
                this.state = UpgradeState.UpgradeStateCheckEligibilityFailedNRF51;
            else if (incompatibleCount > 0)
                this.state = UpgradeState.UpgradeStateCheckEligibilityFailedVersion;
            else
                this.state = UpgradeState.UpgradeStateUpdateFirmware;
        }

        // The Failed states stop all further work; only going back leaves them.
        if (this.state == UpgradeState.UpgradeStateCheckEligibilityFailedNRF51)
            return;

        if (this.state == UpgradeState.UpgradeStateCheckEligibilityFailedVersion)
            return;
        
        if ((this.state == UpgradeState.UpgradeStateUpdateFirmware) || (this.state == UpgradeState.UpgradeStateUpdateFirmwareWaiting))
        {
            // From here processedCount holds units.size(), and eligibleCount counts hidden units,
            // which onLevelChanged hides after each successful update.
            this.processedCount = this.units.size();
            this.eligibleCount  = 0;
            
            for (Unit unit : this.units)
            {
                if (unit.isHidden())
                    this.eligibleCount++;
            }
            
            // Once the hidden count reaches unitCount, the phase ends in NetworkReady if an
            // extended network already exists, and in UpdateReady otherwise. With some but not all
            // hidden it waits. With none hidden it starts the firmware update, which returns at
            // once while one is running.
            if (this.eligibleCount >= this.unitCount)
            {
                findExtendedNetwork();

                this.state = (this.extendedNetwork != null) ? UpgradeState.UpgradeStateNetworkReady : UpgradeState.UpgradeStateUpdateReady;
            }
            else if (this.eligibleCount != 0)
            {
                this.state = UpgradeState.UpgradeStateUpdateFirmwareWaiting;
                return;
            }
            else
                startFirmwareUpdate();
        }
        
        // These checks let a state set above be acted on within the same poll.
        if (this.state == UpgradeState.UpgradeStatePairingDevices)
            pairNextUnit();
        
        if (this.state == UpgradeState.UpgradeStateUpdatingSwitches)
            updateSwitches();
        
        if (this.state == UpgradeState.UpgradeStateUpdatingSwitchesWait)
            awaitSwitchUpdate();
    }
    
    private void findExtendedNetwork()
    {
        // Takes the first Extended-grade network whose visitor key equals the source network's
        // byte for byte, and leaves the field null if none matches.
        this.extendedNetwork = null;
        for (Network2 network : getCasa().getDomain().getNetworks())
        {
            if ( (network.getGrade() == FirmwareGrade.FirmwareGradeExtended) && Arrays.equals(network.getVisitorKey(), this.network.getVisitorKey()) )
            {
                this.extendedNetwork = network;
                break;
            }
        }
    }
    
    private void startTimer()
    {
        // Schedules the polling task with no delay and a 1000 ms period on a new Timer thread;
        // calling it while a timer exists does nothing.
        if (this.timer != null)
            return;
        
        this.timer      = new Timer();
        this.timerTask  = new PollingTask(this);
        
        this.timer.schedule(this.timerTask, 0, 1000);
    }
    
    private void stopTimer()
    {
        // Cancels the task, purges cancelled tasks and ends the timer, then clears both fields so
        // startTimer can create fresh ones.
        if (this.timerTask != null)
        {
            this.timerTask.cancel();
            this.timerTask = null;
        }
        if (this.timer != null)
        {
            this.timer.purge();
            this.timer.cancel();
            this.timer = null;
        }
    }

    private void startFirmwareUpdate()
    {
        // Starts at most one UpdateProcess, to the ExtendedUpgrade grade, and does nothing without
        // a source network or a suitable unit.
        if (this.firmwareUpdater != null)
            return;

        Network2        network = this.network;
        if (network == null)
            return;

        BluetoothGatewayDevice  device = null;
        
        // pick a connected, unprotected unit to push the firmware through
        for (Unit unit : network.copyUnits())
        {
            GatewayInfo client = unit.getDevice();
            // Skips units whose device is not a HandshakeConnector, as well as battery-type units.
            if (!(client instanceof HandshakeConnector) || unit.getFixture().isBatteryType())
                continue;
            
            BluetoothGatewayDevice  candidate = (HandshakeConnector)client;
            // Replaces the choice when the candidate's firmware version is lower, so the lowest
            // version wins and ties keep the first.
            if ((device == null) || (device.getFirmwareVersion() > candidate.getFirmwareVersion()))
                device = candidate;
        }

        if (device != null)
        {
            this.firmwareUpdater = new UpdateProcess(device, null, FirmwareGrade.FirmwareGradeExtendedUpgrade, false, false);
            this.firmwareUpdater.setListener(this);

            this.firmwareUpdater.start();
        }
    }

    @SuppressLint("SetTextI18n")
    private void refreshView(boolean allowAnimation)
    {
        // Navigation is rebuilt only when allowAnimation is true, as it is on each poll.
        if (allowAnimation)
            updateNavigation(false);

        switch (this.state)
        {
        case UpgradeStateStarting:
            this.titleView.setText(R.string.networkUpgrade_start);
            this.infoView.setText(R.string.networkUpgrade_start_info);
            this.progressBar.setAlpha(0f);
            break;
            
        case UpgradeStateCheckEligibility:
            // Shows how many units have reported a CPU type so far, out of units.size().
            this.titleView.setText(UiUtils.formatString(getCasa(), R.string.networkUpgrade_check, this.processedCount, this.units.size()));
            this.infoView.setText(R.string.networkUpgrade_check_info);
            this.progressBar.setAlpha(1f);
            break;

        case UpgradeStateCheckEligibilityFailedNRF51:
            this.titleView.setText(R.string.networkUpgrade_checkFailed);
            this.infoView.setText(UiUtils.formatString(getCasa(), R.string.networkUpgrade_checkFailed_info, this.units.size() - this.eligibleCount) + "\n\n" + this.incompatibleUnits);
            this.progressBar.setAlpha(0f);
            break;

        case UpgradeStateCheckEligibilityFailedVersion:
            this.titleView.setText(R.string.networkUpgrade_checkFailed);
            this.infoView.setText(R.string.networkUpgrade_checkFailed_version);
            this.progressBar.setAlpha(0f);
            break;

        case UpgradeStateUpdateFirmware:
            this.titleView.setText(R.string.networkUpgrade_updateFirmware);
            // While an update runs, the info view keeps the progress text written by
            // onLevelChanged.
            if (this.firmwareUpdater == null)
                this.infoView.setText(R.string.networkUpgrade_updateFirmware_info);
            this.progressBar.setAlpha(1f);
            break;

        case UpgradeStateUpdateFirmwareWaiting:
            this.titleView.setText(UiUtils.formatString(getCasa(), R.string.networkUpgrade_updateFirmwareWaiting, this.eligibleCount, this.unitCount));
            this.infoView.setText(R.string.networkUpgrade_updateFirmwareWaiting_info);
            this.progressBar.setAlpha(1f);
            this.cancelButton.setAlpha(1f);
            // Waiting, UpdateReady and NetworkReady return early with the cancel button visible;
            // every other handled state falls through and hides it.
            return;

        case UpgradeStateUpdateReady:
            this.titleView.setText(R.string.networkUpgrade_updateFirmwareReady);
            this.infoView.setText(R.string.networkUpgrade_updateFirmwareReady_info);
            this.progressBar.setAlpha(0f);
            this.cancelButton.setAlpha(1f);
            return;

        case UpgradeStateNetworkReady:
            this.titleView.setText(R.string.networkUpgrade_networkReady);
            this.infoView.setText(R.string.networkUpgrade_networkReady_info);
            this.progressBar.setAlpha(0f);
            this.cancelButton.setAlpha(1f);
            return;

        case UpgradeStatePairingDevices:
            this.titleView.setText(UiUtils.formatString(getCasa(), R.string.networkUpgrade_pairingDevices, this.processedCount, this.unitCount));
            this.infoView.setText(R.string.networkUpgrade_pairingDevices_info);
            this.progressBar.setAlpha(1f);
            break;

        case UpgradeStateUpdatingSwitches:
        case UpgradeStateUpdatingSwitchesWait:
            this.titleView.setText(UiUtils.formatString(getCasa(), R.string.networkUpgrade_updatingSwitches, this.processedCount, this.switchCount));
            if (this.firmwareUpdater == null)
                this.infoView.setText(R.string.networkUpgrade_updatingSwitches_info);
            this.progressBar.setAlpha(1f);
            break;

        case UpgradeStateComplete:
            this.titleView.setText(R.string.networkUpgrade_complete);
            this.infoView.setText(R.string.networkUpgrade_complete_info);
            this.progressBar.setAlpha(0f);
            break;

        default:
            return;
        }

        this.cancelButton.setAlpha(0f);
    }

    // --------------------------------------------------------------------------------------------

    @Override
    public void onLevelChanged(UpdateState state, float level)
    {
        // The unit is the one behind the running updater's device, taken from the device's
        // getNetwork.
        GatewayInfo     device = (this.firmwareUpdater != null) ? this.firmwareUpdater.getDevice() : null;
        Unit            unit = (device != null) ? device.getNetwork() : null;
        String          text = "";

        switch (state)
        {
        case UpdateStarting:
            text = UiUtils.getString(getCasa(), R.string.update_stateConnecting);
            break;

        case UpdateDownloading:
            text = UiUtils.getString(getCasa(), R.string.update_stateDownloading);
            break;

        case UpdateUploading:
            {
                FirmwarePackage firmware = (this.firmwareUpdater != null) ? this.firmwareUpdater.getFirmware() : null;
                
                if (firmware != null)
                    text = firmware.describe(getCasa());

                // Example: level 0.42 gives (42 %) after the uploading text; the int cast
                // truncates, so 0.999 shows 99.
                text = String.format(Locale.US, "%s (%d %%)", UiUtils.formatString(getCasa(), R.string.update_stateUploading, text), (int)(level * 100f));
            }
            break;

        case UpdateVerifying: 
        case UpdateSucceeded:
            // Hiding the unit marks it done for advanceState's hidden count; clearing the field
            // lets startFirmwareUpdate pick the next device, and the return leaves the info text
            // as it was.
            if (unit != null)
                unit.setHidden(true);
            
            this.firmwareUpdater = null;

            if (this.state == UpgradeState.UpgradeStateUpdatingSwitches)
                awaitSwitchUpdate();

            return;

        case UpdateFailed:
            // Clears both the updater and pairingDevice, so the next poll can choose a device
            // again.
            this.firmwareUpdater    = null;
            this.pairingDevice      = null;
            break;

        default:
            break;
        }
        
        // Prefixes the device name only when there is text, giving the name on one line and the
        // status below it.
        if ((text.length() > 0) && (device != null))
            text = String.format(Locale.US, "%s\n%s", device.name(), text);

        // During switch updates, the switch instructions are appended after a blank line.
        if ((this.state == UpgradeState.UpgradeStateUpdatingSwitches) || (this.state == UpgradeState.UpgradeStateUpdatingSwitchesWait))
            text = String.format(Locale.US, "%s\n\n%s", text, UiUtils.getString(getCasa(), R.string.networkUpgrade_updatingSwitches_info));
        
        this.infoView.setText(text);
    }

    @Override
    public String toString()
    {
        // Prefix for log lines, as used in createChildView and pairNextUnit.
        return "ExtendedUpgradePage: ";
    }

    // --------------------------------------------------------------------------------------------

    @Override
    public void run()
    {
        // One poll: advance the state machine, then redraw, including navigation.
        advanceState();
        refreshView(true);
    }
}
