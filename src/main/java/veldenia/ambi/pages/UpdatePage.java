/*
 * A popup page that drives a firmware update through an UpdateProcess and mirrors its progress.
 * setGateway must be called first, because onSetup, updateNavigation and onHide all use the
 * gateway. onSetup binds the views and enables the start button if the device is reachable;
 * otherwise it shows a waiting message and polls on a 500 ms timer. run re-checks reachability for
 * each poll and switches state only when it changes. Pressing start calls startUpdate, and
 * onLevelChanged then updates the bar and status, offering Retry on failure and closing the page
 * on success.
 */
package veldenia.ambi.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import veldenia.ambi.connection.GatewayInfo;
import veldenia.ambi.gateway.bluetooth.LevelListener;
import veldenia.ambi.gateway.bluetooth.UpdateProcess;
import veldenia.ambi.gateway.bluetooth.UpdateState;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.util.Timer;
import java.util.TimerTask;

public class UpdatePage extends PopupFragment implements LevelListener, Runnable, View.OnClickListener {
	
	private ProgressBar progressBar;
	private ImageView   gearImage;
	private ImageView   gearImage2;
	private TextView    statusText;
	private TextView    infoText;
	private TextView    startButton;
	
	private UpdateProcess gateway;
	
	private Timer     pollTimer;
	private TimerTask pollTask;
	/**
	 * Records whether the ready state is shown; run compares new reachability against it.
	 */
	private boolean   ready;
	
	@Override
	void onSetup() {
		// Keeps the screen on during the update; onHide clears the flag.
		getCasa().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		getCasa().getUi().setPageOpening(true);
		
		View v = getView();
		// Without a view, the method returns before any widget field is bound.
		if (v == null)
			return;

		v.setBackgroundColor(UiUtils.getResources(getCasa()).getColor(R.color.lightbackground));
		gearImage   = v.findViewById(R.id.update_gear);
		gearImage2  = v.findViewById(R.id.update_gear2);
		statusText  = v.findViewById(R.id.update_status);
		infoText    = v.findViewById(R.id.update_info);
		progressBar = v.findViewById(R.id.update_progress);
		startButton = v.findViewById(R.id.update_start);
		startButton.setOnClickListener(this);
		
		statusText.setAlpha(0);
		
		progressBar.setAlpha(0);
		// A maximum of 100 matches the percentage computed in onLevelChanged.
		progressBar.setMax(100);
		
		startButton.setTextColor(UiUtils.getResources(getCasa()).getColor(R.color.textbuttonpressed));
		// The button stays greyed and disabled until showReadyState enables it.
		startButton.setEnabled(false);
		
		if (CloudConnector.DEBUG) {
			
			View betaWarning = v.findViewById(R.id.update_beta_warning);
			betaWarning.setVisibility(View.VISIBLE);
		}
		
		if (isDeviceReachable()) {

			showReadyState();
		} else {

			showWaitingState();
			startPolling();
		}
	}
	
	private boolean isDeviceReachable() {
		
		GatewayInfo device = gateway.getDevice();
		// The device counts as reachable only when it has a Bluetooth device and
		// getFirmwareVersion returns at least -80; for example, -75 passes and -85 fails.
		return (device != null && device.getBluetoothDevice() != null
				&& device.getFirmwareVersion() >= -80);				// dBm
	}
	
	private void showWaitingState() {
		
		ready = false;
		startButton.setAlpha(0);
		statusText.setAlpha(1);
		infoText.setText(R.string.update_info1);
		statusText.setText(R.string.update_stateWaiting);
	}
	
	private void showReadyState() {
		
		ready = true;
		startButton.setTextColor(UiUtils.getResources(getCasa()).getColor(R.color.secondaryhighlight));
		startButton.setAlpha(1);
		startButton.setEnabled(true);
		statusText.setText("");
		infoText.setText(R.string.update_info2);
		statusText.setAlpha(0);
		
		// Once the device is ready, polling is no longer needed.
		cancelPolling();
	}
	
	public void setGateway (UpdateProcess gateway) {

		this.gateway = gateway;
		// Registers this page to receive progress callbacks; startUpdate registers it again before
		// starting.
		this.gateway.setListener(this);
	}
	
	@Override
	public void onLevelChanged(UpdateState state, float level) {
		
		// The level is scaled and rounded, so 0.427 becomes 43.
		int progress = Math.round(level * 100.0f);
		
		progressBar.setProgress(progress);
		
		switch (state) {
		case UpdateConnecting:
		case UpdateStarting:
			statusText.setText(R.string.update_stateConnecting);
			break;
		case UpdateDownloading:
			statusText.setText(R.string.update_stateDownloading);
			break;
		case UpdateUploading:
			// The uploading text is set only when the firmware is known; otherwise the previous
			// status text stays.
			if (gateway != null && gateway.getFirmware() != null)
				statusText.setText(UiUtils.formatString(getCasa(), R.string.update_stateUploading,
						new Object[]{gateway.getFirmware().describe(getCasa())}));
			break;
		case UpdateVerifying:
			progressBar.setAlpha(0);
			statusText.setText(R.string.update_stateVerifying);
			break;
		// On failure the button returns as Retry, and pressing it runs startUpdate again.
		case UpdateFailed:
			stopGearAnimation();
			progressBar.setAlpha(0);
			startButton.setAlpha(1);
			startButton.setTextColor(UiUtils.getResources(getCasa()).getColor(R.color.secondaryhighlight));
			startButton.setEnabled(true);
			startButton.setText(R.string.btn_retry);
			statusText.setText(R.string.update_stateFailed);
			break;
		case UpdateSucceeded:
			progressBar.setAlpha(0);
			infoText.setAlpha(0);
			statusText.setText(R.string.update_stateSucceeded);
			stopGearAnimation();
			UiUtils.closePage(getCasa(), getParentPopup(), this);
			break;
		default:
			break;
		}
	}
	
	@Override
	public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		CasaLog.info(this + "onCreateView");
		return inflater.inflate(R.layout.update_page, container, false);
	}
	
	@Override
	public boolean updateNavigation(boolean left) {
		
		if (!super.updateNavigation(left))
			return false;
		
		PageActionBar actionBar = getActionBarHelper();
		
		if (actionBar != null) {

			// The title is the device name, or empty when the gateway has no device.
			actionBar.setTitleText(gateway.getDevice() != null ? gateway.getDevice().name() : "");
			actionBar.clearAll(false);
			actionBar.setLeft(UiUtils.getString(getCasa(), R.string.btn_back), "back", 
								  UiUtils.getDrawable(getCasa(), R.drawable.icon_back), this, true);
		}
		
		return true;
	}
	
	@Override
	public void onHide() {
		
		getCasa().getUi().setPageOpening(false);
		getCasa().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		stopGearAnimation();
		
		super.onHide();
		
		// The update process and polling are stopped after the base class has hidden the page.
		gateway.stop();
		cancelPolling();
	}
	
	private void startUpdate() {
		
		statusText.setAlpha(1);
		statusText.setText("");
		progressBar.setAlpha(1);
		
		// Polling stops for the duration of the attempt and restarts only if the device turns out
		// to be unreachable.
		cancelPolling();
		if (isDeviceReachable()) {

			startGearAnimation();
			gateway.setListener(this);
			gateway.start();
		} else {

			stopGearAnimation();
			progressBar.setAlpha(0);
			infoText.setAlpha(0);
			statusText.setText(R.string.update_stateFailed);
			startPolling();
		}
	}
	
	private void startGearAnimation() {
		
		// The animation starts only when none is attached, so repeated calls do not restart the
		// rotation.
		if (gearImage.getAnimation() == null) {
			
			Animation animation = AnimationUtils.loadAnimation(getCasa(), R.anim.rotate_gear_cw);
			animation.setRepeatCount(Animation.INFINITE);
			gearImage.startAnimation(animation);
		}

		if (gearImage2.getAnimation() == null) {

			Animation animation = AnimationUtils.loadAnimation(getCasa(), R.anim.rotate_gear_ccw);
			animation.setRepeatCount(Animation.INFINITE);
			gearImage2.startAnimation(animation);
		}
	}
	
	private void stopGearAnimation() {
		
		gearImage.clearAnimation();
		gearImage2.clearAnimation();
	}
	
	private void startPolling() {
		
		// Only one timer exists at a time; a second call while polling is a no-op.
		if (pollTimer != null)
			return;
		
		pollTimer = new Timer();
		pollTask  = new UiTimerTask2(this);
		
		// With a delay of 0 and a period of 500 ms, the first check runs at once and then twice a
		// second.
		pollTimer.schedule(pollTask, 0, 500);
	}
	
	private void cancelPolling() {
		
		if (pollTask != null) {
			
			pollTask.cancel();
			pollTask = null;
		}

		// The timer is cleared to null so that a later startPolling can create a fresh one.
		if (pollTimer != null) {

			pollTimer.purge();
			pollTimer.cancel();
			pollTimer = null;
		}
	}


//
// Runnable interface
//

	@Override
	public void run() {

		boolean reachable = isDeviceReachable();
		
		// When reachability has not changed, nothing is redrawn.
		if (reachable == ready)
			return;

		if (reachable) {

			showReadyState();
		} else {

			showWaitingState();
		}
	}

	@Override
	public String toString() {
		
		return "UpdatePage: ";
	}


//
// onClick interface
//

	@Override
	public void onClick(View v) {

		// Every click, including back, first greys out and disables the start button, which blocks
		// double starts.
		startButton.setTextColor(UiUtils.getResources(getCasa()).getColor(R.color.textbuttonpressed));
		startButton.setEnabled(false);
		
		if (v.getTag() == "back") {
			
			UiUtils.closePage(getCasa(), getParentPopup(), this);
			
		} else if (v.getId() == R.id.update_start) {
			
			startUpdate();
		}
	}

}
