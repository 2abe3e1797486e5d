package veldenia.ambi.pages;

import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.ui.Casa;
import veldenia.regent.R;

import java.util.Locale;

/**
 * A single shared overlay that shows a message over the current page, with a spinner while a
 * progress is reported. The first activity passed is kept until release clears the instance.
 */
public class SyncFeedback extends ViewTransitioner {

	private static SyncFeedback instance;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private View view;
	private Runnable pendingHide;

	private SyncFeedback(Casa activity) {
		super(activity);
	}

	public static synchronized SyncFeedback getInstance(Casa activity) {
		if (instance == null)
			instance = new SyncFeedback(activity);

		return instance;
	}

	/**
	 * Hides the overlay at once and drops the instance.
	 */
	public static synchronized void release() {
		if (instance != null) {
			instance.hideAfter(0, null);
			instance = null;
		}
	}

	private View overlayView() {
		if (view == null) {
			view = getActivity().getLayoutInflater().inflate(R.layout.syncfeedback, null);
			// animateView expects the fade animator as the view's tag.
			view.setAlpha(0);
			ObjectAnimator a = ObjectAnimator.ofObject(view, "alpha", new FloatEvaluator(), 0f, 1f);
			a.setDuration(400);
			view.setTag(a);
		}
		return view;
	}

	private void show(String message, boolean busy) {
		View v = overlayView();
		handler.removeCallbacks(pendingHide);
		((TextView) v.findViewById(R.id.sync_message)).setText(message);
		v.findViewById(R.id.sync_indicator).setVisibility(busy ? View.VISIBLE : View.GONE);
		v.setVisibility(View.VISIBLE);
		if (v.getParent() == null) {
			animateView(v, true, false);
		}
	}

	public void showMessage(String message) {
		show(message, false);
	}

	/**
	 * The progress runs from 0 to 1 and is shown as a percentage after the message.
	 */
	public void showProgress(String message, float progress) {
		show(String.format(Locale.US, "%s %d%%", message, Math.round(progress * 100)), true);
	}

	public void setVisibility(int visibility) {
		overlayView().setVisibility(visibility);
	}

	/**
	 * Fades the overlay out after the delay in milliseconds, then tells the listener, if any.
	 */
	public void hideAfter(int delay, ResultListener listener) {
		handler.removeCallbacks(pendingHide);
		pendingHide = new HideRunnable(this, listener);
		handler.postDelayed(pendingHide, delay);
	}

	void hideNow() {
		if (view != null && view.getParent() != null) {
			animateView(view, false, false);
		}
	}
}
