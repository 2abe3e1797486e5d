/*
 * Popup page that pairs a newly found Hue gateway with a network. Tapping the pair label opens a
 * network chooser when several networks exist, or asks the selected network for admin access. With
 * no network selected, the pairing UI resets and a one-second timer starts. Each tick calls
 * gateway.authenticate and advances the progress bar, and a full bar reports that pairing failed.
 * setup must run before onSetup, and onHide stops the timer.
 */
package veldenia.ambi.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import veldenia.ambi.gateway.hue.HueGateway;
import veldenia.ambi.model.AccessRole;
import veldenia.ambi.model.FirmwareGrade;
import veldenia.ambi.model.Network2;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

public class HueGatewayPage
extends PopupFragment
implements View.OnClickListener, Runnable
{
	private HueGateway gateway;
	Network2 selectedNetwork;
	/**
	 * Working list rebuilt by updatePairLabel: it holds only the selected network, or every domain
	 * network when none is selected.
	 */
	private ArrayList<Network2> networks;
	ProgressBar progressBar;
	private TextView infoLabel, pairLabel;
	/**
	 * The timer and task are both null when no timer is running; startProgressTimer and
	 * stopProgressTimer keep them in step.
	 */
	private Timer progressTimer;
	private TimerTask progressTask;
	
	/**
	 * More than one network opens the chooser, whose tag selection leads back to this page.
	 * Exactly one network becomes the selection. With none, pairWithSelectedNetwork goes on with
	 * whatever selectedNetwork already holds.
	 */
	private void pairClick()
	{
		if(networks.size() > 1)
		{
			NetworkListPage created = (NetworkListPage)getCasa().getUi().showPage("showNetworks", NetworkListPage.class, true, true, getParentPopup(), null, null);
			created.setup(UiUtils.getString(getCasa(), R.string.found_selectNetwork), new TagSelectClickListener(this));
		}
		else
		{
			if(networks.size() == 1)
			{
				selectedNetwork = networks.get(0);
			}
			pairWithSelectedNetwork();
		}
	}
	
	private void startPairing()
	{
		// HueResultCallback receives the outcome; this runs once per timer tick.
		gateway.authenticate(new HueResultCallback(this));
	}
	
	/**
	 * Shows the press-the-button prompt, empties and reveals the progress bar, and starts the tick
	 * timer if it is not already running.
	 */
	final void resetPairingUi()
	{
		infoLabel.setText(R.string.hue_clickPairButton);
		progressBar.setProgress(0);
		progressBar.setAlpha(1.f);
		startProgressTimer();
	}
	
	private void startProgressTimer()
	{
		// This guard keeps repeated resets from starting a second timer.
		if(progressTimer != null)
		{
			return;
		}
		progressTimer = new Timer();
		progressTask = new UiRunnableTask(this);
		// No initial delay, then one tick every 1000 ms. The task is given this page, and the tick
		// work is in run below.
		progressTimer.schedule(progressTask, 0, 1000);
	}
	
	/**
	 * When no network is selected, a new regular-grade network is created, added to the domain and
	 * prepared. The gateway is then paired with it, this page is left, and that network is opened.
	 */
	void pairWithNetwork(String baseStationId)
	{
		if(selectedNetwork == null)
		{
			selectedNetwork = getCasa().getDomain().createNetwork();
			selectedNetwork.setFirmwareGrade(FirmwareGrade.FirmwareGradeRegular);
			getCasa().getDomain().addNetwork(selectedNetwork);
			selectedNetwork.prepare();
		}
		gateway.pairNetwork(selectedNetwork, baseStationId);
		UiUtils.navigateBack(getCasa(), getParentPopup(), this);
		getCasa().getUi().openNetwork(selectedNetwork, true);
	}
	
	final void pairWithSelectedNetwork()
	{
		// An existing network is first asked for admin access, with RefreshOnSuccessCallback2
		// holding this page to carry on.
		if(selectedNetwork != null)
		{
			selectedNetwork.requestAccess(
				AccessRole.RoleAdmin,
				new RefreshOnSuccessCallback2(this)
			);
		}
		else
		{
			resetPairingUi();
		}
	}
	
	final void stopProgressTimer()
	{
		// The task is cancelled before the timer, and each is nulled so a later startProgressTimer
		// can create a fresh pair.
		if(progressTask != null)
		{
			progressTask.cancel();
			progressTask = null;
		}
		if(progressTimer != null)
		{
			progressTimer.purge();
			progressTimer.cancel();
			progressTimer = null;
		}
	}
	
	private void updatePairLabel()
	{
		if(selectedNetwork != null)
		{
			networks.clear();
			networks.add(selectedNetwork);
		}
		else
		{
			networks.clear();
			networks.addAll(getCasa().getDomain().getNetworks());
		}
		// With zero networks the label offers a new one, with one it names it, and with more it
		// asks the user to pick.
		switch(networks.size())
		{
		case 0:
			pairLabel.setText(R.string.hue_pairToNewNetwork);
			break;
		case 1:
			pairLabel.setText(
				UiUtils.formatString(
					getCasa(), 
					R.string.hue_pairToNetwork, 
					new Object[]{networks.get(0).name()}
				)
			);
			break;
		default:
			pairLabel.setText(R.string.hue_pairToNetworkSelect);
			break;
		}
		// With a network already chosen the label is made fully transparent, since onSetup starts
		// pairing by itself.
		pairLabel.setAlpha(selectedNetwork != null ? 0.f : 1.f);
	}
	
	@Override
	void onSetup()
	{
		// Without a view nothing is set up. The progress bar stays hidden until pairing starts,
		// and pairing begins at once when setup supplied a network.
		View view = this.getView();
		if(view == null)
			return;
		getCasa().getUi().setPageOpening(true);
		infoLabel = (TextView)view.findViewById(R.id.hue_info);
		infoLabel.setText(R.string.hue_foundNewGateway);
		progressBar = (ProgressBar)view.findViewById(R.id.hue_progress);
		progressBar.setAlpha(0.f);
		pairLabel = (TextView)view.findViewById(R.id.hue_pair);
		pairLabel.setOnClickListener(this);
		updatePairLabel();
		if(selectedNetwork != null)
			pairWithSelectedNetwork();
		// This listener is removed again in onHide.
		getCasa().getDomain().dispatchEvent(this);
	}

	/**
	 * Must run before onSetup, because updatePairLabel fills the list created here.
	 */
	public void setup(HueGateway gateway, Network2 selectedNetwork)
	{
		this.gateway = gateway;
		this.selectedNetwork = selectedNetwork;
		networks = new ArrayList<Network2>();
	}

	@Override
	public void onNetworkChanged(Network2 network)
	{
		updatePairLabel();
	}

	@Override
	public View createChildView(
		LayoutInflater inflater,
		ViewGroup container,
		Bundle savedInstanceState)
	{
		CasaLog.info(this+"onCreateView");

		return inflater.inflate(
			R.layout.hue_gateway,
			container,
			false);
	}
	
	@Override
	public void onNetworkRemoved(Network2 network)
	{
		// A removed selection is forgotten, so the label falls back to listing every network.
		if(network == selectedNetwork)
			selectedNetwork = null;
		updatePairLabel();
	}

	@Override
	public boolean updateNavigation(boolean goBack)
	{
		boolean v = super.updateNavigation(goBack);
		if(v)
		{
			PageActionBar actionBar = getActionBarHelper();
			if(actionBar != null)
			{
				actionBar.clearAll(false);
				actionBar.setTitle(R.string.hue_pairTitle);
				actionBar.setLeft(
					UiUtils.getString(getCasa(), R.string.btn_back), 
					"back", 
					UiUtils.getDrawable(getCasa(), R.drawable.icon_back), 
					this,
					true
				);
			}
		}
		return v;
	}
	
	@Override
	public void onHide()
	{
		super.onHide();
		getCasa().getUi().resetAfterNavigation();
		getCasa().getDomain().cancelEvent(this);
		stopProgressTimer();
	}

	@Override
	public void onClick(View view)
	{
		// The tag is compared by reference with the same literal given to setLeft; identical
		// string literals are interned, so the back button matches.
		if(view.getTag() == "back")
			UiUtils.navigateBack(getCasa(), getParentPopup(), this);
		else
		{
		switch(view.getId())
		{
		case R.id.hue_pair:
			pairClick();
			break;
		}
		}
	}
	
	@Override
	public void run()
	{
		// Each tick retries authentication until the progress bar is full
		if(progressBar.getProgress() >= progressBar.getMax())
		{
			// When the bar is full, ticking stops, failure is shown, the bar is hidden and the
			// pair label is shown again for a retry.
			stopProgressTimer();
			infoLabel.setText(R.string.hue_pairingFailed);
			progressBar.setAlpha(0.f);
			pairLabel.setAlpha(1.f);
		}
		else
		{
			startPairing();
			// One step per second, so pairing gets about progressBar.getMax() seconds; a max of 30
			// gives about 30 attempts.
			progressBar.setProgress(progressBar.getProgress() + 1);
		}
	}
	
	@Override
	public String toString()
	{
		return "HueGatewayPage: ";
	}
}
