/*
 * Runs a network's firmware upgrade as a popup page, moving through the UpgradeStep values while a
 * one-second timer repeatedly calls run. start shows progress, starts the timer and requests a
 * fixture update, after which refreshFixtures loads each legacy-id fixture in turn until
 * refreshNextFixture switches to the firmware step. In that step each tick recomputes a status
 * from the units and acts only on a change, either starting an UpdateProcess on a Bluetooth
 * gateway or showing power-on dialogs. Once the status is complete, battery switches and sensors
 * below the target firmware are updated one at a time; then the protocol version is set and the
 * generation bumped before the page navigates back. onLevelChanged receives updater progress and
 * resets the status and wait ticks so the tick loop resumes.
 */
package veldenia.ambi.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import veldenia.ambi.connection.GatewayInfo;
import veldenia.ambi.gateway.bluetooth.LevelListener;
import veldenia.ambi.gateway.bluetooth.UpdateProcess;
import veldenia.ambi.gateway.bluetooth.UpdateState;
import veldenia.ambi.model.FirmwareGrade;
import veldenia.ambi.model.FirmwareProtocol;
import veldenia.ambi.model.Fixture;
import veldenia.ambi.model.FixtureType;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Unit;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/*******************************************************************************
 * NetworkUpgradePage
 * The page handling network (fixture) firmware upgrades.
 ******************************************************************************/
public class NetworkUpgradePage extends PopupFragment implements LevelListener, Runnable, View.OnClickListener {

	/**
	 * definitions
	 */
	    
	enum FirmwareUpgradeStatus {
		/**
		 * All values except None come from computeFirmwareStatus. None is set after an update
		 * ends, so the next computed status always counts as a change.
		 */
		FirmwareUpgradeStatusNone,
		FirmwareUpgradeStatusWaiting,
		FirmwareUpgradeStatusUpdating,
		FirmwareUpgradeStatusSeeding,
		FirmwareUpgradeStatusSeedingSomeOff,
		FirmwareUpgradeStatusComplete,
	}

	/**
	 * Selects what run does on a tick; for None, RefreshInit and RefreshFixtures it does nothing.
	 */
	enum UpgradeStep {
		UpgradeStepNone,
		UpgradeStepRefreshInit,
		UpgradeStepRefreshFixtures,
		UpgradeStepUpdateFirmware,
		UpgradeStepUpdateSwitches,
		UpgradeStepRefreshConfiguration,
	}
			   
	
	/**
	 * members
	 */

	private Network2 network;

	/**
	 * Position in fixtures of the fixture being loaded. refreshFixtures keeps it only when the
	 * rebuilt list has the same size and the same fixture at that position.
	 */
	int fixtureIndex;
	/**
	 * Counts refreshNextFixture calls that pass the end check: the first four load a fixture, and
	 * every later one posts the devices refresh task instead.
	 */
	int refreshCount;
	private List<Fixture> fixtures;
	UpgradeStep upgradeStep;
	private List<Unit> switches;
	
	/**
	 * Last status updateFirmware acted on; a tick that computes the same status does nothing.
	 */
	private FirmwareUpgradeStatus firmwareStatus;

	private UpdateProcess updater;
	private TextView statusText;
	private TextView startButton;
	private ProgressBar progressBar;

	/**
	 * Ticks to skip before the current step works again: 10 after a successful update, 3 after a
	 * failure and 3 before finishing.
	 */
	private int waitTicks;
	/**
	 * Every new dialog is assigned here only after the stored one is dismissed.
	 */
	private DialogFragment dialog;
	private Timer timer;
	private TimerTask timerTask;
	

	/**
	 * public functions
	 */

	@Override
	public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		CasaLog.info(toString() + "onCreateView");
		return inflater.inflate(R.layout.network_upgrade_page, container, false);
		
	}

	/**
	 * Creates the lists that refreshFixtures and updateSwitches use, so it must run before the
	 * upgrade starts.
	 */
	public void setNetwork(Network2 inNetwork) {

		this.network = inNetwork;
		this.upgradeStep = UpgradeStep.UpgradeStepNone;
		this.fixtures = new ArrayList<>();
		this.switches = new ArrayList<>();
		
	}

	@Override
	public boolean updateNavigation(boolean isResuming) {

		if (super.updateNavigation(isResuming)) {
			PageActionBar actionBarHelper = getActionBarHelper();
			if (actionBarHelper != null) {
				String title;
				if (this.network != null) {
					title = this.network.name();
				} else {
					title = "";
				}
				actionBarHelper.setTitleText(title);
				actionBarHelper.clearAll(false);
				title= UiUtils.getString(getCasa(), R.string.btn_cancel);
				actionBarHelper.setLeft(title,"cancel", UiUtils.getDrawable(getCasa(), R.drawable.icon_back), this, true);
			}
			return true;
		}
		return false;
		
	}

	@Override
	public void onHide() {

		getCasa().getUi().setPageOpening(false);
		super.onHide();
		// Undoes the keep-screen-on flag from onSetup, then stops any running updater and the
		// timer.
		getCasa().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (this.updater != null) {
			this.updater.stop();
			this.updater = null;
		}

		stopTimer();
		
	}

	@Override
	public void onClick(View view) {

		Object tag = view.getTag();
		if (tag == "cancel") {
			stopTimer();
			if (this.updater != null) {
				this.updater.stop();
				this.updater = null;
			}
			UiUtils.navigateBack(getCasa(), getParentPopup(), this);
		} else if (view.getId() == R.id.upgrade_start) {
			// While switches are updating, the start button reads skip, so pressing it abandons
			// the remaining switches and goes to the configuration refresh.
			if (this.upgradeStep == UpgradeStep.UpgradeStepUpdateSwitches) {
				cancelUpdater();
			} else {
				getCasa().getCloudConnector().runAction(new RefreshOnSuccessCallback(this));
			}
		} else if (view.getId() == R.id.upgrade_release_notes) {

			AboutPage aboutPage = (AboutPage) getCasa().getUi().showPage("AboutPage", AboutPage.class, true, true, this.getParentPopup(), null, null);
			aboutPage.setFirmwareIndex(getCasa().getDomain().getFirmware());

		}

	}

	@Override
	public String toString() {
		return "NetworkUpgradePage: ";
	}

	
	/**
	 * upgrade steps
	 */

	@Override
	void onSetup() {
		// The screen stays on for the whole upgrade; onHide clears the flag again.
		getCasa().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getCasa().getUi().setPageOpening(true);
		View rootView = getView();
		if (rootView == null) {
			return;
		}
		rootView.setBackgroundColor(UiUtils.getResources(getCasa()).getColor(R.color.lightbackground));
		
		this.statusText = (TextView) rootView.findViewById(R.id.upgrade_status);
		// The status text and progress bar stay invisible until start shows them.
		this.statusText.setAlpha(0);
		
		this.startButton = (TextView)rootView.findViewById(R.id.upgrade_start);
		this.startButton.setOnClickListener(this);
		
		TextView releaseNotesText = (TextView)rootView.findViewById(R.id.upgrade_release_notes);
		releaseNotesText.setOnClickListener(this);
		
		this.progressBar = (ProgressBar) rootView.findViewById(R.id.upgrade_activity);
		this.progressBar.setAlpha(0);
		
	}

	/**
	 * Disables the start button so it can't start a second run. It then starts the tick loop
	 * before requesting the fixture update.
	 */
	final void start() {
		
		CasaLog.info(toString() + "start");
		this.progressBar.setAlpha(1);
		this.startButton.setAlpha(0);
		this.startButton.setEnabled(false);
		this.statusText.setText(R.string.network_upgrade_refreshingProfiles);
		this.statusText.setAlpha(1);

		startTimer();
		refreshInit();
		
	}

	final void refreshInit() {

		CasaLog.info(toString() + "refreshInit");
		this.upgradeStep = UpgradeStep.UpgradeStepRefreshInit;
		getCasa().getDomain().requestFixtureUpdate(new ConnectionStateForwarder(this));
		
	}

	final void refreshFixtures() {

		int fixtureCount = this.fixtures.size();
		// Remembers the fixture the index points at before the list is rebuilt.
		Fixture fixture = null;

		if (this.fixtureIndex < fixtureCount) {
			fixture = this.fixtures.get(this.fixtureIndex);
		}
		
		this.fixtures.clear();
		this.upgradeStep = UpgradeStep.UpgradeStepRefreshFixtures;
		
		List<Unit> units = this.network.copyUnits();
		
		for (Unit unit: units) {

			Fixture p = unit.getFixture();
			addFixtureIfEligible(p);

			p = unit.getOverride();
			addFixtureIfEligible(p);

		}

		// Example: with 5 fixtures and index 2, a rebuilt list of 5 with the same third entry
		// keeps index 2. A list of 6, or a different third entry, restarts at 0.
		if (fixtureCount != this.fixtures.size()) {
			this.fixtureIndex = 0;
		} else {
			if (fixture != null && this.fixtures.get(this.fixtureIndex) != fixture) {
				this.fixtureIndex = 0;
			}
		}

		CasaLog.info(toString() + "refreshFixtures " + this.fixtures.size() + " " + this.fixtureIndex);
		refreshNextFixture();

	}

	private void updateFirmware() {

		// With waitTicks 10, ten ticks are skipped and the eleventh recomputes the status.
		if (this.waitTicks > 0) {
			this.waitTicks--;
			return;
		}

		FirmwareUpgradeStatus newStatus = computeFirmwareStatus();

		// Acting only on a change keeps a running update from restarting and keeps a dialog from
		// reappearing every second.
		if (newStatus == this.firmwareStatus) {
			return;
		}
		
		this.firmwareStatus = newStatus;
		CasaLog.info(toString() + "updateFirmware status " + this.firmwareStatus);

		UiUtils.dismissDialog(this.dialog);
		this.dialog = null;

		switch (newStatus) {
		case FirmwareUpgradeStatusComplete:
			updateSwitches();
			break;
		case FirmwareUpgradeStatusSeedingSomeOff:
		case FirmwareUpgradeStatusSeeding:
			int messageId = newStatus == FirmwareUpgradeStatus.FirmwareUpgradeStatusSeedingSomeOff ? R.string.network_upgrade_powerOnAllDevices : R.string.network_upgrade_firmwareSeeding;
			this.dialog = UiUtils.showDialog(getCasa(), "UpgradeSeeding", messageId, R.string.btn_ok, new ConfirmListener(this), -1, null);
			break;
		case FirmwareUpgradeStatusUpdating:
			this.statusText.setText("");
			List<GatewayInfo> gateways = this.network.getGatewayManager().getBluetoothUnits();
			// The update runs on the first Bluetooth gateway, and its progress arrives in
			// onLevelChanged.
			if (gateways != null && gateways.size() > 0) {
				GatewayInfo gateway = gateways.get(0);
				CasaLog.info(toString() + "updateFirmware " + gateway);
				this.updater = new UpdateProcess(gateway, null, gateway.getCompatibility(), false, false);
				this.updater.setListener(this);
				this.updater.markVerified();
				this.updater.start();
				break;
			}
			// No gateway available: wait for devices like in the waiting state
		case FirmwareUpgradeStatusWaiting:
			this.statusText.setText(R.string.network_upgrade_waitingForDevices);
			this.dialog = UiUtils.showDialog(getCasa(), "UpgradePower", R.string.network_upgrade_powerOnSomeDevice, R.string.btn_ok, null, -1, null);
			break;
		}

	}
	
	private void refreshConfiguration() {
		
		this.startButton.setAlpha(0);
		this.startButton.setEnabled(false);
		this.statusText.setText(R.string.network_upgrade_refreshingConfig);
		this.upgradeStep = UpgradeStep.UpgradeStepRefreshConfiguration;
		// refreshConfigurationStep reads 3, 2 and 1, then finishes on the fourth tick, when it
		// reads 0.
		this.waitTicks = 3;
		// The regular grade gets the fallback protocol version and any other grade the current
		// one, before the generation is bumped.
		this.network.setProtocolVersion(this.network.getGrade() == FirmwareGrade.FirmwareGradeRegular
			? FirmwareProtocol.fallback.getValue()
			: FirmwareProtocol.getCurrentValue());
		this.network.bumpGeneration();
		
	}
	
	final void updateSwitches() {

		CasaLog.info(toString() + "updateSwitches");
		// With the step at None, run does nothing while the switches dialog is shown.
		this.upgradeStep = UpgradeStep.UpgradeStepNone;
		this.switches.clear();

		List<Unit> units = this.network.getUnitsByType(FixtureType.FixtureTypeBatterySwitch);
		for (Unit unit: units) {
			if (unit.hasTimeoutSensor()) {
				this.switches.add(unit);
			}
		}

		units = this.network.getUnitsByType(FixtureType.FixtureTypeBatterySensor);
		for (Unit unit: units) {
			if (unit.hasTimeoutSensor()) {
				this.switches.add(unit);
			}
		}
		
		// Drops switches already at the target firmware before the count is checked.
		firstUpdatableSwitch();

		// If any switches remain, the user is asked to power them on, and the dialog's listener
		// gets this page. If none remain, the upgrade goes straight to refreshing the
		// configuration.
		if (this.switches.size() > 0) {
			UiUtils.dismissDialog(this.dialog);
			this.dialog = UiUtils.showDialog(getCasa(), "UpdateSwitchesAlert", R.string.network_upgrade_powerOnSwitches, R.string.btn_ok, new UpgradeStepListener(this), -1, null);
		} else {
			refreshConfiguration();
		}

	}

	/**
	 * Stops the tick loop and returns the page to its startable state, with a start label and an
	 * error dialog.
	 */
	final void onUpgradeFailed() {

		CasaLog.info(toString() + "failed");
		this.upgradeStep = UpgradeStep.UpgradeStepNone;
		stopTimer();
		this.progressBar.setAlpha(0);
		this.startButton.setText(R.string.btn_start);
		this.statusText.setAlpha(0);
		this.startButton.setAlpha(1);
		this.startButton.setEnabled(true);

		UiUtils.dismissDialog(this.dialog);
		this.dialog = UiUtils.showDialog(getCasa(), "upgradeError", R.string.network_upgrade_failed, R.string.btn_ok, null, -1, null);
		
	}

	private void finishUpgrade() {
		
		CasaLog.info(toString() + "complete");
		stopTimer();
		this.progressBar.setAlpha(0);
		UiUtils.navigateBack(getCasa(), getParentPopup(), this);
		
	}

	@Override
	public void run() {
		
		// Performs one tick of work for the current step.
		switch (this.upgradeStep) {
		case UpgradeStepUpdateFirmware:
			updateFirmware();
			break;
		case UpgradeStepUpdateSwitches:
			updateSwitchesStep();
			break;
		case UpgradeStepRefreshConfiguration:
			refreshConfigurationStep();
			break;
		case UpgradeStepNone:
		default:
			break;
		}
		
	}

	/**
	 * private functions
	 */

	private void addFixtureIfEligible(Fixture fixture) {
		
		// Only non-null fixtures with a legacy id are kept, and the contains check queues each
		// fixture at most once.
		if (fixture != null && fixture.isLegacyId() && (this.fixtures.contains(fixture) == false)) {
			this.fixtures.add(fixture);
		}

	}

	private FirmwareUpgradeStatus computeFirmwareStatus() {
		
		int targetFirmware = getCasa().getDomain().getFirmware();
		int total = 0;
		int upToDate = 0;
		int seeding = 0;
		int offline = 0;

		List<Unit> units = this.network.copyUnits();
		for (Unit unit: units) {

			// Only units with a timeout sensor and a non-battery fixture are counted.
			if (unit.hasTimeoutSensor() == false || unit.getFixture().isBatteryType()) {
				continue;
			}

			total++;

			if (unit.getFirmware() >= targetFirmware) {
				upToDate++;
			}

			if (unit.isOnline() == false) {
				offline++;
			}
			
			GatewayInfo gateway = unit.getDevice();
			// A connected gateway with non-zero priority counts as seeding.
			if (gateway.isConnected() && gateway.getPriority() != 0) {
				seeding++;
			}
			
		}
		
		// Examples with 4 counted units: 1 up to date and none offline gives Seeding; 1 up to date
		// and 2 offline gives SeedingSomeOff. None up to date or seeding with all 4 offline gives
		// Waiting, and with 2 offline gives Updating. 0 counted or all 4 up to date gives
		// Complete.
		if (total != 0 && upToDate != total) {
			if (seeding > 0 || upToDate > 0) {
				if (offline > 0) {
					return FirmwareUpgradeStatus.FirmwareUpgradeStatusSeedingSomeOff;
				} else {
					return FirmwareUpgradeStatus.FirmwareUpgradeStatusSeeding;
				}
			} else if (offline == total) {
				return FirmwareUpgradeStatus.FirmwareUpgradeStatusWaiting;
			}

			return FirmwareUpgradeStatus.FirmwareUpgradeStatusUpdating;
		} 

		return FirmwareUpgradeStatus.FirmwareUpgradeStatusComplete;
		
	}
	
	final void updateSwitchesStep() {

		if (this.waitTicks > 0) {
			this.waitTicks--;
			return;
		}

		// Pruning happens first, so the size check below sees only switches still below the target
		// firmware.
		GatewayInfo switchInfo = firstUpdatableSwitch();
		if (this.switches.size() == 0) {
			refreshConfiguration();
		} else if (this.updater == null) {
			// A new updater starts on the first remaining switch with a Bluetooth device, and only
			// when no updater is running.
			if (switchInfo != null) {
				this.updater = new UpdateProcess(switchInfo, null, switchInfo.getCompatibility(), false, false);
				this.updater.setListener(this);
				this.updater.markVerified();
				this.updater.start();
			} else {
				// With no reachable switch, the page shows how many switches are left and turns
				// the start button into skip, which onClick maps to cancelUpdater in this step.
				String text = UiUtils.formatString(getCasa(), R.string.network_upgrade_updatingSwitches, Integer.valueOf(this.switches.size()));
				this.statusText.setText(text);
				this.startButton.setText(R.string.btn_skip);
				this.startButton.setAlpha(1);
				this.startButton.setEnabled(true);
			}
		} 

	}

	private GatewayInfo firstUpdatableSwitch() {
		
		GatewayInfo firstSwitchInfo = null;
		
		// Iterating a copy lets the loop remove switches from the list without a
		// ConcurrentModificationException.
		List<Unit> switchCopy = new ArrayList<>(this.switches);
		for (Unit unit: switchCopy) {

			GatewayInfo info = unit.getDevice();
			if (unit.getFirmware() >= getCasa().getDomain().getFirmware()) {
				this.switches.remove(unit);
				continue;
			}

			if (firstSwitchInfo == null && info.getBluetoothDevice() != null) {
				firstSwitchInfo = info;
			}

		}

		return firstSwitchInfo;
		
	}

	private void refreshConfigurationStep() {

		if (this.waitTicks-- <= 0) {
			finishUpgrade();
		}
		
	}

	private void stopTimer() {

		// The null checks make repeated calls do nothing. Clearing the fields lets startTimer
		// create a new timer later.
		if (this.timerTask != null) {
			this.timerTask.cancel();
			this.timerTask = null;
		}
		
		if (this.timer != null) {
			this.timer.purge();
			this.timer.cancel();
			this.timer = null;
		}

	}

	private void startTimer() {

		// An existing timer is kept, so startTimer never schedules a second tick loop.
		if (this.timer != null) {
			return;
		}

		this.timer = new Timer();
		this.timerTask = new UiTimerTask(this);
		// The first tick runs at once and later ones every 1000 ms, which makes one waitTicks unit
		// one second.
		this.timer.schedule(this.timerTask, 0, 1000);

	}

	/**
	 * Stops the current switch update and jumps to the configuration step, skipping any switches
	 * still pending.
	 */
	private void cancelUpdater() {

		if (this.updater != null) {
			this.updater.stop();
			this.updater = null;
		}

		refreshConfiguration();
		
	}

	final void refreshNextFixture() {

		// Once every fixture is loaded, the firmware step begins on the next tick.
		if (this.fixtureIndex >= this.fixtures.size()) {
			this.upgradeStep = UpgradeStep.UpgradeStepUpdateFirmware;
			return;
		}

		// Give up on fixture refreshing after a few attempts
		if (this.refreshCount++ > 3) {
			getCasa().runOnUiThread(new RefreshDevicesTask(this));
		} else {
			Fixture fixture = this.fixtures.get(this.fixtureIndex);
			CasaLog.info(toString() + "refreshNextFixture " + this.fixtureIndex + " fixture=" + fixture);
			getCasa().getDomain().loadFixture(fixture, new ConnectionStateListener(this));
		}

	}
	
	@Override
	public void onLevelChanged(final UpdateState state, float level) {
		
		GatewayInfo info = null;
		// The device name comes from the updater's gateway, so it is read before the success and
		// failure cases clear the updater.
		if (this.updater != null) {
			info = this.updater.getDevice();  
		}

		String text = "";
		String name = "";
		Unit unit = null;

		if (info != null) {
			unit = info.getNetwork();
		}

		if (unit != null) {
			name = unit.name();
		}

		switch (state) {
		case UpdateDownloading:
			text = UiUtils.getString(getCasa(), R.string. update_stateDownloading);
			break;
		case UpdateConnecting:
		case UpdateStarting:
			text = UiUtils.getString(getCasa(), R.string.update_stateConnecting);
			break;
		case UpdateUploading:
			if (this.updater != null && this.updater.getFirmware() != null) {
				String module = this.updater.getFirmware().describe(getCasa());
				String label = UiUtils.formatString(getCasa(), R.string.update_stateUploading, module);
				// Example: level 0.427 rounds to 43, giving "label (43 %)".
				text = String.format(Locale.US, "%s (%d %%)", label, Math.round(level * 100));
			}
			break;
		case UpdateSucceeded:
			String status = UiUtils.getString(getCasa(), R.string.update_stateVerifying);
			this.updater = null;
			// With the status reset to None, updateFirmware acts again even if the recomputed
			// status stays the same.
			this.firmwareStatus = FirmwareUpgradeStatus.FirmwareUpgradeStatusNone;
			this.waitTicks = 10;
			this.statusText.setText(status);
			// Wait some extra ticks before checking the firmware status again.
			return;
		case UpdateFailed:
			// A failed update leaves the status text empty and rechecks after 3 ticks.
			this.updater = null;
			this.firmwareStatus = FirmwareUpgradeStatus.FirmwareUpgradeStatusNone;
			this.waitTicks = 3;
			break;
		default:
			break;
		}

		if (text.length() > 0) {
			// Non-empty text gets the unit name on a line above it.
			text = String.format(Locale.US, "%s\n%s", name, text);
		}

		this.statusText.setText(text);

	}

}
