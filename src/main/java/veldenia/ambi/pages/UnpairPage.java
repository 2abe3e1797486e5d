/*
 * Drives a popup page that unpairs one gateway through the Bluetooth connector and shows its
 * progress. setDevice supplies the gateway and connector, onSetup binds the views, and a start
 * click sends the unpair request. State reports arrive in onUnpairState: Starting shows the bar
 * and schedules a progress task every 100 ms, while Succeeded or Failed update the label and stop
 * the timer. The destroyed flag, set in onPause, makes late reports and ticks return without
 * touching the views.
 */
package veldenia.ambi.pages;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import veldenia.ambi.connection.GatewayInfo;
import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.gateway.bluetooth.UnpairListener;
import veldenia.ambi.gateway.bluetooth.UnpairState;
import veldenia.ambi.model.Fixture;
import veldenia.ambi.model.Unit;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.util.Timer;
import java.util.TimerTask;

public class UnpairPage extends PopupFragment implements View.OnClickListener, Runnable, UnpairListener
{
	private TextView labelView;
	private TextView startButton;
	private ProgressBar progressBar;
	private BluetoothConnector connector;
	private Timer timer;
	private TimerTask progressTask;
	private long startTime;
	/**
	 * Set true in onPause and false at the end of onSetup; while it is true, state reports, start
	 * clicks and progress ticks leave the views alone.
	 */
	boolean destroyed;
	GatewayInfo device;
	private UnpairState unpairState = UnpairState.UnpairStateNone;
	private void startTimer()
	{
		// Returns if a timer is already running, so a repeated Starting report neither adds a
		// second schedule nor resets startTime.
		if (timer != null) return;
		timer = new Timer();
		progressTask = new RefreshTask2(this);
		startTime = System.currentTimeMillis();
		timer.schedule(progressTask, 0, 100);
	}
	private void onUnpairFailed()
	{
		CasaLog.info("unpair failed");
		// A success already shown wins: the break skips the failure views but still stops the
		// timer. When the page is destroyed, the method returns before stopTimer, which onPause
		// has already called.
		do
		{
			if (destroyed) return;
			if (unpairState == UnpairState.UnpairStateSucceeded) break;
			progressBar.setAlpha(0.0f);
			startButton.setEnabled(true);
			startButton.setTextColor(UiUtils.getResources(getCasa()).getColor(R.color.highlightColor));
			startButton.setVisibility(View.VISIBLE);
			startButton.setAlpha(1.0f);
			labelView.setText(device.getScene().isSwitchType() ? R.string.unpair_failureSwitch : R.string.unpair_failure);
		} while (false);
		stopTimer();
	}

	private void onUnpairSucceeded()
	{
		CasaLog.info("unpair ok");
		do
		{
			if (destroyed) break;
			// Recorded first, so a failure report that arrives afterwards only stops the timer.
			unpairState = UnpairState.UnpairStateSucceeded;
			progressBar.setAlpha(0f);
			stopTimer();
			labelView.setText(device.getScene().isSwitchType() ? R.string.unpair_successSwitch : R.string.unpair_success);
			new Thread(new UnpairDoneRunnable(this)).start();

		} while (false);
	}
	/**
	 * Can run any number of times; clearing both fields lets startTimer build a fresh timer for
	 * the next attempt.
	 */
	private void stopTimer()
	{
		if (progressTask != null)
		{
			progressTask.cancel();
			progressTask = null;
		}
		if (timer != null)
		{
			timer.purge();
			timer.cancel();
			timer = null;
		}
	}
	@Override
	void onSetup()
	{
		View view = this.getView();
		do
		{
			if (view == null)
			{
				break;
			}

			Activity activity = getCasa();

			// keep the screen on while the page is shown
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			view.setBackgroundColor((UiUtils.getResources(this.getCasa()).getColor(R.color.lightbackground)));
			this.getCasa().getBluetoothConnector().setNetworkDisabled(true);
			ImageView icon = (ImageView) view.findViewById(R.id.unpair_icon);
			icon.setAdjustViewBounds(true);
			Bitmap bitmap = this.device.getScene().getBitmap();
			if (bitmap != null)
			{
				icon.setImageBitmap(bitmap);
				CasaLog.info(this + "set icon");
			}
			TextView nameView = (TextView) view.findViewById(R.id.unpair_name);

			Unit unit = null;
			if (device != null)
			{
				unit = device.getNetwork();
			}
			Fixture fixture = null;
			if (device != null)
			{
				fixture = device.getScene();
			}
			String name = null;
			if (unit != null)
			{
				name = unit.name();
			}
			// Name fallback order is unit name, then fixture model, then gateway name. For
			// example, an empty unit name and a null model give device.name(). If all three are
			// empty, nameView keeps its layout text.
			if (name == null || name.length() == 0)
			{
				if (fixture != null)
				{
					name = fixture.getModel();
				}
				if (name == null || name.length() == 0)
				{
					if (device != null)
					{
						name = device.name();
					}
				}
			}
			do
			{
				if (name == null) break;
				if (name.length() <= 0) break;

				nameView.setText(name);

			} while (false);

			labelView = (TextView) view.findViewById(R.id.unpair_label);
			labelView.setText(Html.fromHtml(UiUtils.getString(getCasa(), device.getScene().isSwitchType() ? R.string.unpair_clickHelpSwitch : R.string.unpair_clickHelp)));

			progressBar = (ProgressBar) view.findViewById(R.id.unpair_progress);
			progressBar.setAlpha(0.0f);
			// A max of 10000 matches the 10 s cap in run, so progress is elapsed milliseconds; the
			// bar starts full but invisible until Starting arrives.
			progressBar.setMax(10000);
			progressBar.setProgress(10000);

			startButton = (TextView) view.findViewById(R.id.unpair_start);
			startButton.setOnClickListener(this);
			destroyed = false;
		} while (false);
	}
	@Override
	public void onUnpairState(UnpairState unpairState)
	{
		if (destroyed) return;
		switch (unpairState)
		{
			case UnpairStateStarting:
				{
					this.unpairState = unpairState;
					CasaLog.info("unpair start");
					progressBar.setAlpha(1.0f);
					startButton.setVisibility(View.INVISIBLE);

					startTimer();
					break;
				}
			case UnpairStateSucceeded:

				onUnpairSucceeded();
				break;
			case UnpairStateFailed:
				onUnpairFailed();
				break;
			default:
				break;
		}
	}
	@Override
	public View createChildView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle)
	{
		CasaLog.info(this + "onCreateView");
		return layoutInflater.inflate(R.layout.unpair_page, viewGroup, false);
	}
	/**
	 * onSetup and the click handler read device and connector, so this must be called before the
	 * page is set up; while connector is null, start clicks do nothing.
	 */
	public void setDevice(GatewayInfo gateway)
	{
		this.device = gateway;
		connector = getCasa().getBluetoothConnector();
	}
	@Override
	public boolean updateNavigation(boolean what)
	{

		if (super.updateNavigation(what))
		{
			PageActionBar ab = getActionBarHelper();
			if (ab != null)
			{
				ab.setBackgroundRes(R.string.unpair_title);
				ab.setLeft(UiUtils.getString(getCasa(), R.string.btn_back), "back", UiUtils.getDrawable(getCasa(), R.drawable.icon_back), this, true);
			}
			return true;
		}
		else
		{
			return false;
		}

	}
	@Override
	public void onPause()
	{
		super.onPause();
		// Undoes the network disabling and the keep-screen-on flag from onSetup, and marks the
		// page destroyed so that late reports are ignored.
		getCasa().getBluetoothConnector().setNetworkDisabled(false);
		stopTimer();
		destroyed = true;
		getCasa().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onClick(View view)
	{
		do
		{
			if (view.getTag() == "back")
			{
				UiUtils.closePage(getCasa(), getParentPopup(), this);
				break;
			}
			if (destroyed) break;
			if (connector == null) break;
			startButton.setEnabled(false);
			startButton.setAlpha(0.5f);
			startButton.setTextColor(UiUtils.getResources(getCasa()).getColor(R.color.textbuttonpressed));
			// Cleared so that a success from an earlier attempt does not hide this attempt's
			// failure.
			unpairState = UnpairState.UnpairStateNone;
			connector.sendUnpair(device, new GatewayEventForwarder(this));
		} while (false);
	}
	// Called periodically by the progress task while unpairing runs
	@Override
	public void run()
	{
		// Elapsed milliseconds, capped at 10000. For example, 2500 ms after the start sets
		// progress to 2500 of 10000, a quarter; at 10 s the timer stops, but this tick still
		// draws.
		long passedTime = Math.min(10000, System.currentTimeMillis() - startTime);
		if (passedTime >= 10000)
		{
			stopTimer();
		}
		if (destroyed) return;
		progressBar.setProgress((int) passedTime);
		// A gateway that is no longer idle counts as unpaired, which also stops the timer.
		if (!device.isIdle()) onUnpairSucceeded();

	}
	@Override
	public String toString()
	{
		// Fixed prefix used in log lines that concatenate this.
		return "UnpairPage: ";
	}
}
