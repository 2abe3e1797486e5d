/*
 * Keeps one shared pair of status indicator views: index 0 is Bluetooth and index 1 is cloud. Each
 * show or hide request is posted to the UI thread as a DelayedStateUpdate carrying the message,
 * spinner flag and transition time. updateIndicator changes a view only where its label or spinner
 * differs. dismissAll hides both indicators and drops the shared instance.
 */
package veldenia.ambi.pages;

import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import veldenia.ambi.model.Domain;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

public class ConnectionIndicators extends ViewTransitioner {

	private final View[] indicatorViews = { null, null };
	final boolean[] pendingShow = { false, false };
	final boolean[] pendingHide = { false, false };
	final Domain domain;

	private static ConnectionIndicators instance;

	/**
	 * Index 0 inflates the Bluetooth layout and any other index the cloud layout. Each view is
	 * built once and cached, starts fully transparent, and keeps a 400 ms fade-in animator as its
	 * tag.
	 */
	View indicatorView(int index) {
		if (indicatorViews[index] == null) {
			View view = getActivity().getLayoutInflater().inflate(
					index == 0 ? R.layout.bluetooth_indicator : R.layout.cloud_indicator, null);
			((ImageView) view.findViewById(index == 0 ? R.id.bluetooth : R.id.cloud)).setColorFilter(UiUtils.tintColor);

			View indicator = view.findViewById(R.id.indicator);
			indicator.addOnLayoutChangeListener(new HelpOverlayLayoutListener(this, indicator));

			view.setAlpha(0);

			ObjectAnimator a = ObjectAnimator.ofObject(view, "alpha", new FloatEvaluator(), 0f, 1f);
			a.setDuration(400);
			view.setTag(a);

			indicatorViews[index] = view;
		}

		return indicatorViews[index];
	}

	private ConnectionIndicators(Casa activity) {
		super(activity);
		domain = getActivity().getDomain();
	}

	/**
	 * The instance is created on the first call only; later calls ignore the activity argument
	 * until dismissAll clears it.
	 */
	public static synchronized ConnectionIndicators getInstance(Casa activity) {
		if (instance == null)
			instance = new ConnectionIndicators(activity);

		return instance;
	}

	/**
	 * message is a string resource id. Text, spinner visibility and requestLayout change only when
	 * the new state differs from what is shown.
	 */
	void updateIndicator(int index, int message, boolean enableSpinner) {
		View view = indicatorView(index);

		TextView label = (TextView) view.findViewById(index == 0 ? R.id.btmessage : R.id.cloudmessage);
		if (!label.getText().equals(UiUtils.getString(getActivity(), message))) {
			label.setText(message);
			view.requestLayout();
		}

		ProgressBar spinner = (ProgressBar) view.findViewById(index == 0 ? R.id.btactivity : R.id.cloudactivity);
		if (spinner.getVisibility() != (enableSpinner ? View.VISIBLE : View.INVISIBLE)) {
			spinner.setVisibility(enableSpinner ? View.VISIBLE : View.INVISIBLE);
			view.requestLayout();
		}
	}

	private void postUpdate(int index, boolean show, int message, boolean enableSpinner, int transitionTime) {
		getActivity().runOnUiThread(new DelayedStateUpdate(this, message, index, enableSpinner, show, transitionTime));
	}

	/**
	 * Both hides use message -1 and a zero transition. Clearing instance means the next
	 * getInstance builds fresh, empty indicator views.
	 */
	public static void dismissAll() {
		if (instance != null) {
			instance.postUpdate(0, false, -1, false, 0);
			instance.postUpdate(1, false, -1, false, 0);

			instance = null;
		}
	}

	public void showBluetooth(boolean show, int message, boolean isBad) {
		postUpdate(0, show, message, isBad, 2000);
	}

	public void showCloud(boolean show, int message, boolean progress) {
		postUpdate(1, show, message, progress, 2000);
	}

	/**
	 * Like showCloud, this targets index 1, but it uses the caller's delay instead of 2000.
	 */
	public void showIndicator(boolean show, int message, boolean progress, int delay) {
		postUpdate(1, show, message, progress, delay);
	}

	public void clearViews() {
		// Slots that were never inflated are still null and are skipped.
		for (View iV : indicatorViews) {
			if (iV != null)
				moveToContainer(iV);
		}
	}
}
