/*
 * Edits one weekday's schedule in place: the start and end fields write parsed numbers into the
 * DaySchedule on every text change and on the Done key, the day and night timeout rows open an
 * interval picker, and the copy row hands the schedule to ControlSettings.applyToAllDays and
 * closes the page. setData must supply both objects before the page is shown; createChildView sets
 * contentView, which onSetup needs before it fills and wires the fields.
 */
package veldenia.ambi.pages;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import veldenia.ambi.model.ControlSettings;
import veldenia.ambi.model.DaySchedule;
import veldenia.ambi.model.ScheduleTime;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

/**
 * Page for editing the start and end of a weekday and its day and night timeouts.
 */

public class NetworkWeekdayOptionsPage extends PopupFragment implements View.OnClickListener, TextWatcher, TextView.OnEditorActionListener {

    private ControlSettings timeoutSettings;
    /**
     * Holds the caller's object itself, so every edit here changes that schedule directly.
     */
    DaySchedule weekdayOptions;
    private EditText startField;
    private EditText endField;
    private ViewGroup contentView;

    /**
     * Refreshes both detail rows from the schedule's current timeouts, giving formatDuration the
     * fallback text to show instead of a duration.
     */
    private void updateTimeoutDetails() {
        TextView tv;
        tv = (TextView)contentView.findViewById(R.id.weekday_day_timeout_detail);
        tv.setText(UiUtils.formatDuration(weekdayOptions.getDayTimeout(), "\u221e"));
        tv = (TextView)contentView.findViewById(R.id.weekday_night_timeout_detail);
        tv.setText(UiUtils.formatDuration(weekdayOptions.getNightTimeout(), "\u221e"));
    }

    /**
     * Called for whichever field changed, found by comparing the Editable with each field's own.
     * Empty, non-numeric or out-of-int-range text is ignored and keeps the old value; a minus sign
     * is dropped, so "-7" stores 7.
     */
    private void applyEditedValue(Editable e) {
        int i;
        String value = e.toString();
        try {
            i = Math.abs(Integer.parseInt(value));
        } catch (NumberFormatException ex) {
            return;
        }
        if (e == startField.getText()) {
            weekdayOptions.setDayStart(i);
        } else if (e == endField.getText()) {
            weekdayOptions.setDayEnd(i);
        }
    }

    private void openIntervalPicker(boolean day) {
        IntervalPickerPage page = (IntervalPickerPage) getCasa().getUi().showPage("IntervalPickerPage", IntervalPickerPage.class, true, true, getParentPopup(), null, null);
        String title = UiUtils.getString(getCasa(), day ? R.string.network_control_dayTimeTimeout : R.string.network_control_nightTimeTimeout);
        // The stored timeout is multiplied by 60 to give the picker its starting value, so 15
        // becomes 900; IntervalCallback is told which of the two timeouts the result is for.
        int timeout = (day ? weekdayOptions.getDayTimeout() : weekdayOptions.getNightTimeout()) * 60;
        page.configure(IntervalPickerPage.IntervalType.IntervalTypeHourMinute, title, 0, 46740, timeout, false, null, new IntervalCallback(this, day));
    }

    @Override
    void onSetup() {
        // contentView exists only after createChildView, so setup before that does nothing.
        if (contentView == null)
            return;

        startField = (EditText) contentView.findViewById(R.id.weekday_start);
        endField = (EditText) contentView.findViewById(R.id.weekday_end);
        // Text is set before the watchers are attached, so filling the fields does not write back
        // into the schedule; Locale.US keeps ASCII digits that Integer.parseInt reads.
        startField.setText(String.format(Locale.US, "%d", weekdayOptions.getDayStart()));
        endField.setText(String.format(Locale.US, "%d", weekdayOptions.getDayEnd()));
        startField.addTextChangedListener(this);
        endField.addTextChangedListener(this);
        startField.setOnEditorActionListener(this);
        endField.setOnEditorActionListener(this);
        UiUtils.setupEditText(getCasa(), startField);
        UiUtils.setupEditText(getCasa(), endField);
        View startLabel = contentView.findViewById(R.id.weekday_start_label);
        View endLabel = contentView.findViewById(R.id.weekday_end_label);
        View dayTimeout = contentView.findViewById(R.id.weekday_day_timeout);
        View nightTimeout = contentView.findViewById(R.id.weekday_night_timeout);
        View copyToAllDays = contentView.findViewById(R.id.weekday_copy);
        dayTimeout.setOnClickListener(this);
        nightTimeout.setOnClickListener(this);
        copyToAllDays.setOnClickListener(this);
        View[] labels = new View[] {
                startLabel,
                endLabel,
                dayTimeout,
                nightTimeout
        };
        getCasa().getUi().tintViews(labels, true);
        updateTimeoutDetails();
    }

    /**
     * Both objects must be set before onSetup, onClick or updateNavigation use them.
     */
    public void setData(ControlSettings ts, DaySchedule options) {
        this.timeoutSettings = ts;
        weekdayOptions = options;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Applies on each keystroke, so typing "12" stores 1 first and then 12.
        applyEditedValue(s);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CasaLog.info(this + "onCreateView");
        View page = inflater.inflate(R.layout.network_weekday_options_page, container, false);
        ScrollView scroller = new ScrollView(getCasa());
        scroller.setBackgroundColor(UiUtils.getResources(getCasa()).getColor(R.color.lightbackground));
        scroller.addView(page);
        // contentView is the inflated layout rather than the scroll view returned, so later
        // lookups search the page content.
        contentView = (ViewGroup) page;

        return scroller;
    }

    @Override
    public boolean updateNavigation(boolean animated) {

        // Only when the base update succeeds is the bar reset, titled with the weekday name and
        // given a back button tagged "back" for onClick.
        if (super.updateNavigation(animated)) {
            PageActionBar ah = getActionBarHelper();
            if (ah != null) {
                ah.clearAll(false);
                ah.setTitleText(ScheduleTime.getWeekdayName(weekdayOptions.getWeekday()));
                ah.setLeft(UiUtils.getString(getCasa(), R.string.btn_back), "back", UiUtils.getDrawable(getCasa(), R.drawable.icon_back), this, Boolean.valueOf(true));
            }
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        // Matched by reference against the "back" literal given to setLeft.
        if (view.getTag() == "back") {
            UiUtils.closePage(getCasa(), getParentPopup(), this);
            return;
        }
        int id = view.getId();
        switch (id) {
            case R.id.weekday_day_timeout:
            case R.id.weekday_night_timeout:
                openIntervalPicker(id == R.id.weekday_day_timeout);
                break;
            case R.id.weekday_copy:
                // Copies the schedule as edited so far, then leaves the page.
                timeoutSettings.applyToAllDays(weekdayOptions);
                UiUtils.closePage(getCasa(), getParentPopup(), this);
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView view, int i, KeyEvent event) {
        // Returning false leaves the action unconsumed, so the editor's default handling still
        // runs.
        if (i == EditorInfo.IME_ACTION_DONE) {
            applyEditedValue(view.getEditableText());
        }
        return false;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public String toString() {
        return "NetworkWeekdayOptionsPage: ";
    }
}
