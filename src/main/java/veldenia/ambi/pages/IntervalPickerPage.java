/*
 * Popup page for choosing a time interval in seconds with up to three number pickers for hours,
 * minutes and seconds. It can also show a live dimmer control for a scene and a list of recently
 * used intervals. onSetup relies on the type, bounds, title and target stored by configure, and on
 * the root view built by createChildView. Picker changes and recent-interval taps both pass
 * through setIntervalValue, which clamps to the configured range and rewrites the pickers. Done
 * writes the edited scene level back and, when a callback is set, reports the interval and records
 * it in the domain's recent list before the page is popped.
 */
package veldenia.ambi.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import veldenia.ambi.model.Domain;
import veldenia.ambi.model.EventType;
import veldenia.ambi.model.FixtureControl;
import veldenia.ambi.model.Scene2;
import veldenia.ambi.model.SceneRef;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Serves as both the click listener (action bar buttons and recent-interval rows) and the value
 * listener for the pickers.
 */
public class IntervalPickerPage extends PopupFragment implements View.OnClickListener,NumberPicker.OnValueChangeListener
{
    /**
     * Chooses which pickers are shown: MinuteSecond hides hours, HourMinute hides seconds, and
     * HourMinuteSecond shows all three.
     */
    public enum IntervalType
    {
        IntervalTypeMinuteSecond,
        IntervalTypeHourMinute,
        IntervalTypeHourMinuteSecond
    }

    private IntervalType intervalType = IntervalType.IntervalTypeMinuteSecond;
    private ValueListener callback;
    /**
     * source is the caller's scene reference. target is the object returned by its copy(); the
     * dimmer control works on target, and the level goes back to source only on Done.
     */
    private SceneRef source;
    private SceneRef target;
    private View rootView;
    private String title;
    /**
     * maxInterval, minInterval and interval are all in seconds, and the bounds are inclusive.
     */
    private int maxInterval;
    private int minInterval;
    private int interval;
    /**
     * Decides whether Done is enabled when updateNavigation rebuilds the action bar; the first
     * change sets it to true.
     */
    private boolean doneEnabled;
    private NumberPicker hoursPicker;
    private NumberPicker minutesPicker;
    private NumberPicker secondsPicker;
    /**
     * Stays null until onSetup finds the holder, and refreshRecentlyUsed does nothing while it is
     * null.
     */
    private View recentlyUsedHolder;

    /**
     * Enables Done right away and also sets the flag, so a later updateNavigation keeps Done
     * enabled.
     */
    final void showDoneButton()
    {
        PageActionBar actionBar = getActionBarHelper();
        if (actionBar != null)
            actionBar.setRight(UiUtils.getString(getCasa(), R.string.btn_done_android), "done", null, this, true);
        doneEnabled = true;
    }

    private void refreshRecentlyUsed()
    {
        if (recentlyUsedHolder == null) return;

        // The domain is not read while the activity is destroyed or finishing. A null domain hides
        // the list just as an empty result does.
        Domain domain = getCasa().isDestroyedOrFinishing() ? null : getCasa().getDomain();
        List<Integer> recentIntervals = domain != null ? domain.getIntervalsUpTo(maxInterval) : null;
        if (recentIntervals == null || recentIntervals.size() <= 0)
        {
            recentlyUsedHolder.setVisibility(View.GONE);
            return;
        }

        recentlyUsedHolder.setVisibility(View.VISIBLE);
        LinearLayout intervalList = (LinearLayout)recentlyUsedHolder.findViewById(R.id.interval_recently_used);
        // Rows from an earlier call are cleared first, so refreshing twice does not duplicate
        // entries.
        intervalList.removeAllViews();
        for (int interval : recentIntervals)
        {
            View intervalView = getCasa().getLayoutInflater().inflate(R.layout.interval_picker_item, null);
            TextView intervalLabel = (TextView)intervalView.findViewById(R.id.interval_picker_item_label);
            intervalLabel.setText(formatInterval(interval));
            // The Integer tag carries the interval in seconds; onClick treats any Integer-tagged
            // view as a recent-interval row.
            intervalView.setTag(interval);
            intervalView.setOnClickListener(this);
            intervalList.addView(intervalView);
        }
    }

    /**
     * Splits seconds into hours, minutes and seconds and joins the nonzero parts with two spaces.
     * For example, 3725 gives 3725 % 60 = 5 s, 62 % 60 = 2 min and 1 h, so the result reads "1 h
     * 2 min  5 s" with the localized unit words. Zero gives an empty string. Locale.US keeps the
     * digits ASCII.
     */
    private String formatInterval(int interval)
    {
        int seconds = interval % 60;
        interval /= 60;
        int minutes = interval % 60;
        interval /= 60;
        int hours = interval;

        String hoursString = UiUtils.getString(getCasa(), R.string.time_hours);
        String minutesString = UiUtils.getString(getCasa(), R.string.time_minutesShort);
        String secondsString = UiUtils.getString(getCasa(), R.string.time_secondsShort);

        StringBuilder builder = new StringBuilder(20);

        if (hours > 0) builder.append(String.format(Locale.US, "%d %s", hours, hoursString));
        if (minutes > 0)
        {
            if (builder.length() > 0) builder.append("  ");
            builder.append(String.format(Locale.US, "%d %s", minutes, minutesString));
        }
        if (seconds > 0)
        {
            if (builder.length() > 0) builder.append("  ");
            builder.append(String.format(Locale.US, "%d %s", seconds, secondsString));
        }

        return builder.toString();
    }

    private void setIntervalValue(int newInterval)
    {
        // Clamps to [minInterval, maxInterval]. If min exceeds max, the outer Math.min makes max
        // win.
        newInterval = Math.min(Math.max(minInterval, newInterval), maxInterval);
        interval = newInterval;
        int maxMinutes = 60;
        if (intervalType == IntervalType.IntervalTypeMinuteSecond)
        {
            // Only at the exact maximum does the minutes modulus widen to 61. With max 3600, a
            // value of 3600 shows as 60 minutes and 0 seconds instead of wrapping to 0; 3599 shows
            // 59 minutes and 59 seconds.
            maxMinutes = newInterval == maxInterval ? 61 : 60;
        }
        else
        {
            // The hours picker is only written outside MinuteSecond mode, where it is visible and
            // has a range.
            hoursPicker.setValue(newInterval / 3600);
        }
        minutesPicker.setValue((newInterval / 60) % maxMinutes);
        secondsPicker.setValue(newInterval % 60);
    }

    @Override void onSetup()
    {
        // Setup waits until createChildView has stored rootView.
        if (rootView == null) return;

        TextView titleLabel = (TextView)rootView.findViewById(R.id.interval_picker_header);
        // With a target scene, a dimmer control is inserted above the title so the scene level can
        // be adjusted while picking the interval.
        if (target != null)
        {
            titleLabel.setText(title);

            RefreshingValueSlider cell = new RefreshingValueSlider(this, target);

            JSONObject parsed;
            try
            {
                // A fixed JSON description is parsed to get a dimmer-type FixtureControl. If
                // parsing throws, the error is logged and the rest of onSetup, including picker
                // setup, is skipped.
                parsed = new JSONObject("{\"type\":\"dimmer\"}");
            }
            catch (Exception e)
            {
                CasaLog.error(this + " buildView: fake " + e, e);
                return;
            }
            FixtureControl control = FixtureControl.fromJson(getCasa(), parsed);
            LinearLayout controlLayout = (LinearLayout)getCasa().getLayoutInflater().inflate(control.getLayouts()[0], null);
            // The instance is built only to bind the control, its layout and the slider cell
            // together; no reference to it is kept.
            new FixtureControlView(null, control, controlLayout, cell, false, getCasa());

            // Enclose the control view with padding and a divider
            ViewGroup parent = (ViewGroup)titleLabel.getParent();
            // Each view is inserted at the title's old index or just after it, giving the order
            // divider, control, spacer, then title.
            int index = parent.indexOfChild(titleLabel);
            LinearLayout divider = UiUtils.createDivider(getCasa());
            parent.addView(divider, index);
            parent.addView(controlLayout, index + 1);
            parent.addView(UiUtils.createSpacer(getCasa()), index + 2);
            controlLayout.setBackgroundColor(0xffffffff);
            // Requests a delayed sceneStateWasChanged event for the target scene; the event mask
            // is one bit shifted by the enum ordinal.
            getCasa().getDomain().dispatchEventDelayed(this, new Object[]{target.getScene()}, 1 << EventType.sceneStateWasChanged.ordinal());
        }

        hoursPicker = (NumberPicker)rootView.findViewById(R.id.hour_selector);
        minutesPicker = (NumberPicker)rootView.findViewById(R.id.minute_selector);
        secondsPicker = (NumberPicker)rootView.findViewById(R.id.seconds_selector);
        // Outside MinuteSecond mode, hours range from 0 to maxInterval / 3600, for example 0..2
        // for a 9000-second maximum.
        if (intervalType == IntervalType.IntervalTypeMinuteSecond)
        {
            hoursPicker.setVisibility(View.GONE);
            rootView.findViewById(R.id.hour_label).setVisibility(View.GONE);
        }
        else
        {
            hoursPicker.setOnValueChangedListener(this);
            hoursPicker.setMinValue(0);
            hoursPicker.setMaxValue(maxInterval / 3600);
        }
        minutesPicker.setOnValueChangedListener(this);
        minutesPicker.setMinValue(0);
        // Minutes go above 59 only when the whole range fits within an hour. For example, max 3600
        // allows 0..60, max 1800 allows 0..30, and anything above 3600 allows 0..59.
        minutesPicker.setMaxValue(maxInterval <= 3600 ? maxInterval / 60 : 59);
        if (intervalType == IntervalType.IntervalTypeHourMinute)
        {
            secondsPicker.setVisibility(View.GONE);
            rootView.findViewById(R.id.seconds_label).setVisibility(View.GONE);
        }
        else
        {
            secondsPicker.setOnValueChangedListener(this);
            secondsPicker.setMinValue(0);
            secondsPicker.setMaxValue(59);
        }
        // The initial value is applied only after every picker's range is set, so it is placed
        // against the final bounds.
        setIntervalValue(interval);

        recentlyUsedHolder = rootView.findViewById(R.id.interval_recently_used_holder);
        refreshRecentlyUsed();
    }

    /**
     * Stores the settings read later by onSetup and updateNavigation; min, max and cur are in
     * seconds. A null target leaves source and target as they were.
     */
    public void configure(IntervalType intervalType, String title, int min, int max, int cur,
            boolean doneEnabled, SceneRef target, ValueListener cb)
    {
        this.title = title;
        this.maxInterval = max;
        this.minInterval = min;
        this.interval = cur;
        this.doneEnabled = doneEnabled;
        this.callback = cb;
        if (target != null)
        {
            this.source = target;
            this.target = target.copy();
        }
        this.intervalType = intervalType;
    }

    /**
     * Wraps the inflated layout in a viewport-filling ScrollView. That ScrollView becomes
     * rootView, which onSetup searches for the pickers and labels.
     */
    @Override public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ScrollView scrollView = new ScrollView(getCasa());
        scrollView.setBackgroundColor(
                UiUtils.resolveContext(getCasa()).getColor(R.color.lightbackground));
        scrollView.addView(
                inflater.inflate(R.layout.interval_picker_page, container, false));
        scrollView.setFillViewport(true);
        rootView = scrollView;
        return scrollView;
    }

    /**
     * When the edited scene is removed, this runs the same path as a picker change, which enables
     * Done and re-reads the pickers.
     */
    @Override public void onSceneRemoved(Scene2 target)
    {
        if (this.target != null && this.target.getScene() == target)
        {
            this.onValueChange(null, 0, 0);
        }
    }

    /**
     * The action bar is rebuilt only when the base class reports a navigation update. Done starts
     * enabled only if doneEnabled is already set.
     */
    @Override public boolean updateNavigation(boolean explicit)
    {
        if (super.updateNavigation(explicit))
        {
            PageActionBar actionBar = getActionBarHelper();
            if (actionBar != null)
            {
                actionBar.setTitleText(title);
                actionBar.clearAll(false);
                actionBar.setLeft(UiUtils.getString(getCasa(), R.string.btn_cancel), "cancel", null, this, true);
                actionBar.setRight(UiUtils.getString(getCasa(), R.string.btn_done_android), "done", null, this, doneEnabled);
            }
            return true;
        }
        return false;
    }

    /**
     * Tags route each click. "cancel" pops the page without saving, and "done" saves and then
     * pops. An Integer tag applies a recent interval and keeps the page open. Any other tag is
     * ignored.
     */
    @Override public void onClick(View view)
    {
        CasaLog.info(this + "onClick " + view);

        if (view.getTag() != "cancel")
        {
            if (view.getTag() != "done")
            {
                if (view.getTag() instanceof Integer)
                {
                    setIntervalValue((Integer)view.getTag());
                    // After applying the tapped interval, onValueChange enables Done and
                    // recombines the picker values.
                    onValueChange(null, 0, 0);
                }
                return;
            }
            // Writes the level edited through the dimmer control back to the caller's scene before
            // the interval is reported.
            if (target != null) source.setLevel(target.getLevel());
            if (callback != null)
            {
                // Recomputes the interval from the pickers and clamps it again, so the callback
                // receives the value on screen.
                setIntervalValue(hoursPicker.getValue() * 3600 + minutesPicker.getValue() * 60 + secondsPicker.getValue());
                callback.onValueChanged(interval);
                getCasa().getDomain().addInterval(interval);
            }
        }
        UiUtils.popFragment(getCasa(), getParentPopup(), this);
    }

    /**
     * Every picker change enables Done and recombines all pickers into seconds; for example, 1 h 2
     * min 5 s gives 3725. With min 60, picking 0 min 30 s clamps to 60, and the pickers move to 1
     * min 0 s.
     */
    @Override public void onValueChange(NumberPicker picker, int oldVal, int newVal)
    {
        CasaLog.info(this + " picker " + picker + " old " + oldVal + " new " + newVal);
        showDoneButton();
        setIntervalValue(hoursPicker.getValue() * 3600 + minutesPicker.getValue() * 60 + secondsPicker.getValue());
    }

    /**
     * Used as the prefix in this page's log lines.
     */
    @Override public String toString()
    {
        return "IntervalPickerPage: ";
    }
}
