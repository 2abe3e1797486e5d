/*
 * Lets the user edit a schedule time in a popup page: a set of weekdays, a calendar date or a
 * delay, combined with either a clock time or a signed offset from sunrise or sunset. setup must
 * run before the views are wired, because onSetup reads the working entry and selection mode it
 * stores. Click handlers switch the date and time types and show or hide the matching pickers,
 * while updateSunInfo previews the computed sun time for the chosen day. On done the picker values
 * are written into the entry, which goes to the listener before the page closes.
 */
package veldenia.ambi.pages;

import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import veldenia.ambi.model.DateType;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.ScheduleTime;
import veldenia.ambi.model.Site;
import veldenia.ambi.model.TimeType;
import veldenia.ambi.model.TimeWeekday;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

/**
 * Page for editing a date and time
 */
public class TimePage extends PopupFragment implements View.OnClickListener, NumberPicker.OnValueChangeListener, DatePicker.OnDateChangedListener, Refreshable {

    /**
     * Stays 0 unless the date picker's internal year spinner is found; when positive, the spinner
     * value minYear stands for no specific year, and the year mapping in onSetup and on done
     * depends on it.
     */
    private int minYear = 0;
    private int currentYear = 0;
    private boolean is24Hour;
    private ModelCallback listener;
    private String title;
    /**
     * True when a sunrise or sunset offset is to be stored as negative minutes; set by the before
     * and after options and by refreshSelection.
     */
    private boolean isBefore;
    private LinearLayout weekdayPicker;
    private TextView weekdaysOption;
    private TextView dateOption;
    private TextView durationOption;
    private TextView timeOption;
    private TextView sunriseOption;
    private TextView sunsetOption;
    private TimePicker timePicker;
    private LinearLayout delayPicker;
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;
    private Network2 network;
    /**
     * Working entry edited by the page; created in setup and handed to the listener only when done
     * is pressed.
     */
    private ScheduleTime timeEntry;
    private DatePicker datePicker;
    private TextView timeSunInfo;
    private LinearLayout clockSelector;
    private LinearLayout beforeAfterSelector;
    private TextView beforeOption;
    private TextView afterOption;
    private TimeSelectionMode selectionMode;

    @Override
    void onSetup() {
        // createChildView returns a ScrollView, so the root can be cast; a null view means there
        // is nothing to wire yet.
        ScrollView scrollView = (ScrollView)getView();
        if(scrollView == null) {
            return;
        }

        // Find the layout items
        weekdaysOption = (TextView)scrollView.findViewById(R.id.weekdays_option);
        weekdaysOption.setOnClickListener(this);
        weekdayPicker = (LinearLayout)scrollView.findViewById(R.id.weekday_picker);
        // The default-locale calendar supplies both the first day of the week and the current year
        // used for the year range below.
        Calendar mCalendar = Calendar.getInstance(Locale.getDefault());
        int firstDayOfWeek = mCalendar.getFirstDayOfWeek();
        currentYear = mCalendar.get(Calendar.YEAR);

        // Start the week on Monday when the locale does so
        boolean offset = firstDayOfWeek == Calendar.MONDAY;

        weekdayPicker.removeAllViews();
        // With Monday first, each slot takes the next enum constant and the first constant moves
        // to the last slot: for seven constants, slots 0 to 5 show constants 1 to 6 and slot 6
        // shows constant 0. Otherwise the enum order is kept.
        for (int i = 0; i < TimeWeekday.values().length; i++) {

            if (i == TimeWeekday.values().length - 1 && offset) {
                TextView dayOfWeek = createDayView(TimeWeekday.values()[0]);
                weekdayPicker.addView(dayOfWeek);
                break;
            }

            TextView dayOfWeek = createDayView(TimeWeekday.values()[i + (offset ? 1 : 0)]);
            weekdayPicker.addView(dayOfWeek);
        }
        dateOption = (TextView)scrollView.findViewById(R.id.date_option);
        dateOption.setOnClickListener(this);
        durationOption = (TextView) scrollView.findViewById(R.id.duration_option);
        durationOption.setOnClickListener(this);
        // The delay option is shown only in this mode; the weekdays-only mode instead hides both
        // the weekdays and the date options.
        if(selectionMode == TimeSelectionMode.TimeSelectionAfterAllowed)
            durationOption.setVisibility(View.VISIBLE);

        if(selectionMode == TimeSelectionMode.TimeSelectionOnlyWeekdays) {
            weekdaysOption.setVisibility(View.GONE);
            dateOption.setVisibility(View.GONE);
        }

        clockSelector = (LinearLayout)scrollView.findViewById(R.id.clock_selector);
        beforeAfterSelector = (LinearLayout)scrollView.findViewById(R.id.beforeafter_selector);
        timeOption = (TextView)scrollView.findViewById(R.id.time_option);
        timeOption.setOnClickListener(this);
        sunriseOption = (TextView)scrollView.findViewById(R.id.sunrise_option);
        sunriseOption.setOnClickListener(this);
        sunsetOption = (TextView)scrollView.findViewById(R.id.sunset_option);
        sunsetOption.setOnClickListener(this);
        timeSunInfo = (TextView) scrollView.findViewById(R.id.time_suninfo);

        beforeOption = (TextView)scrollView.findViewById(R.id.before_option);
        beforeOption.setOnClickListener(this);
        afterOption = (TextView) scrollView.findViewById(R.id.after_option);
        afterOption.setOnClickListener(this);
        datePicker = (DatePicker) scrollView.findViewById(R.id.date_picker);

        // Limit the year picker range; its first entry stands for no specific year
        int yearId = UiUtils.getResources(getCasa()).getIdentifier("year", "id", "android");
        if(yearId > 0){
            NumberPicker yearSpinner = (NumberPicker)datePicker.findViewById(yearId);
            CasaLog.info(this + "year picker id=" + yearId + " spinner=" + yearSpinner);
            if(yearSpinner != null) {
                // One extra slot is reserved when the entry holds a past year. With current year Y
                // and entry year Y-3, minYear is Y-2 and the range runs to Y+10; with no past
                // year, minYear is Y-1.
                minYear = currentYear - ( (timeEntry.getYear() > 0 && timeEntry.getYear() < currentYear) ? 2 : 1);
                yearSpinner.setMinValue(minYear);
                yearSpinner.setMaxValue(currentYear + 10);

                // Labels replace the spinner numbers: slot 0 is the no-year marker, slot 1 shows
                // the past year when there is one, and the rest count up from Y. In the Y-3
                // example the 13 labels are the marker, Y-3, then Y to Y+10.
                String[] yearStrings = new String[yearSpinner.getMaxValue() - yearSpinner.getMinValue() + 1];
                yearStrings[0] = "****";
                int i = 0;
                if(timeEntry.getYear() > 0 && timeEntry.getYear() < currentYear) {
                    yearStrings[1] = String.valueOf(timeEntry.getYear());
                    i = 2;
                }
                else
                    i = 1;

                int j = 0;
                for(; i < yearStrings.length; i++) {
                    yearStrings[i] = String.valueOf(currentYear + j);
                    j++;
                }
                yearSpinner.setDisplayedValues(yearStrings);


                // Limiting the picker to 1 January of minYear through 31 December of Y+10 keeps
                // its dates in step with the relabelled spinner; Calendar months are zero-based,
                // hence 0 and 11.
                mCalendar.set(minYear, 0, 1);
                datePicker.setMinDate(mCalendar.getTimeInMillis());

                mCalendar.set(currentYear+10, 11, 31);
                datePicker.setMaxDate(mCalendar.getTimeInMillis());
            }
        }

        // Maps the stored year onto a spinner value: 0 goes to the marker slot minYear, a past
        // year to minYear+1 where its label sits, and any other year is used as is. Without the
        // spinner, year 0 falls back to the current year.
        int year = timeEntry.getYear();
        if(minYear > 0) {
            if(year == 0)
                year = minYear;
            else if(year < currentYear)
                year = minYear + 1;
        } else if(year == 0)
            year = currentYear;

        // Entry months run 1 to 12 while the picker's run 0 to 11, hence the minus one here and
        // the plus one when the date is read back.
        datePicker.init(year, timeEntry.getMonth() - 1, timeEntry.getDay(), this);
        timePicker = (TimePicker) scrollView.findViewById(R.id.time_picker);
        timePicker.setIs24HourView(is24Hour);
        timePicker.setCurrentHour(timeEntry.getHour());
        timePicker.setCurrentMinute(timeEntry.getMinute());

        delayPicker = (LinearLayout)scrollView.findViewById(R.id.delay_picker);
        hourPicker = (NumberPicker)scrollView.findViewById(R.id.hour_selector);
        hourPicker.setOnValueChangedListener(this);
        hourPicker.setMinValue(0);
        // Delays may run to 23 hours, sunrise and sunset offsets to 12; the click handlers reset
        // this maximum whenever the type changes.
        hourPicker.setMaxValue((timeEntry.getDateType() == DateType.DateTypeAfter) ? 23 : 12);
        hourPicker.setValue(0);
        minutePicker = (NumberPicker)scrollView.findViewById(R.id.minute_selector);
        minutePicker.setOnValueChangedListener(this);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setValue(1);

        // Distribute the layout initially
        switch(timeEntry.getDateType()) {
            case DateTypeWeekdays:
                select(weekdaysOption);
                datePicker.setVisibility(View.GONE);
                refreshSelection();
                break;
            case DateTypeDate:
                select(dateOption);
                weekdayPicker.setVisibility(View.GONE);
                refreshSelection();
                break;
            case DateTypeAfter:
                select(durationOption);
                datePicker.setVisibility(View.GONE);
                weekdayPicker.setVisibility(View.GONE);
                timePicker.setVisibility(View.GONE);
                clockSelector.setVisibility(View.GONE);
                beforeAfterSelector.setVisibility(View.GONE);
                delayPicker.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        // The stored offset is split into whole hours and remaining minutes while its sign is
        // shown by the before and after options: -95 gives 1 hour and 35 minutes.
        int rawOffset = Math.abs(timeEntry.getOffset2());
        int hours = rawOffset / 60;
        int minutes = rawOffset - hours * 60;
        hourPicker.setValue(hours);
        minutePicker.setValue(minutes);
    }

    /**
     * Initialize the page.
     *
     * @param timeEntry The time to edit, or null for a new default time.
     * @param title The title to use in the page action bar.
     * @param listener The listener that receives the edited time
     * @param selectionMode The selection mode to use
     */
    public void setup(ScheduleTime timeEntry, String title, ModelCallback listener, TimeSelectionMode selectionMode) {

        is24Hour = DateFormat.is24HourFormat(getCasa());
        this.title = title;
        this.listener = listener;
        isBefore = true;

        // Falls back to the first network of the selected profile when none is selected; network
        // stays null if neither exists, which turns off the sun preview.
        network = getCasa().getDomain().getSelectedNetwork();
        if(network == null) {
            Site site = getCasa().getDomain().getSelectedProfile();
            if(site != null) {
                List<Network2> networks = site.getNetworks();
                if(networks != null && networks.size() > 0)
                    network = networks.get(0);
            }
        }

        // A new entry starts on the all-days weekday mask at 12:00 as a clock time.
        if(timeEntry != null)
            this.timeEntry = timeEntry.copy();
        else {
            this.timeEntry = new ScheduleTime(getCasa());
            this.timeEntry.setDateType(DateType.DateTypeWeekdays);
            this.timeEntry.setTimeType(TimeType.TimeTypeHourMinute);
            this.timeEntry.setWeekdays(ScheduleTime.ALL_DAYS_MASK);
            this.timeEntry.setHour(12);
            this.timeEntry.setMinute(0);
        }

        // Entries that are not a fixed date get today's day, month and year in the network's time
        // zone, so the date picker and the sun preview start on today.
        if(this.timeEntry.getDateType() != DateType.DateTypeDate &&  network != null) {
            Calendar mCalendar = Calendar.getInstance();
            if(network.getTimeZone() != null)
                mCalendar.setTimeZone(network.getTimeZone());

            this.timeEntry.setDay(mCalendar.get(Calendar.DAY_OF_MONTH));
            this.timeEntry.setMonth(mCalendar.get(Calendar.MONTH) + 1);
            this.timeEntry.setYear(mCalendar.get(Calendar.YEAR));
        }
        this.selectionMode = selectionMode;
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is wrapped in a ScrollView that fills the viewport, which onSetup
        // relies on when it casts the page view.
        ScrollView scrollView = new ScrollView(getCasa());
        scrollView.setBackgroundColor(UiUtils.getResources(getCasa()).getColor(R.color.lightbackground));
        scrollView.addView(inflater.inflate(R.layout.time_page, container, false));
        scrollView.setFillViewport(true);
        return scrollView;
    }

    @Override
    public boolean updateNavigation(boolean forward) {
        // The action bar is set up only when the base class accepts the navigation; the back and
        // done buttons carry the tags that onClick tests for.
        if(super.updateNavigation(forward)) {
            // Setup the action bar
            PageActionBar bar = getActionBarHelper();
            if(bar != null){
                bar.setTitleText(title);
                bar.clearAll(false);
                bar.setLeft(UiUtils.getString(getCasa(), R.string.event_title), "back", UiUtils.getDrawable(getCasa(), R.drawable.icon_back), this, true);
                bar.setRight(UiUtils.getString(getCasa(), R.string.btn_done_android), "done", null, this, true);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        hourPicker.removeAllViews();
        minutePicker.removeAllViews();
    }

    @Override
    public void onClick(View v) {
        // Handlers are checked in order and each returns after acting; the done branch is last and
        // only runs for the view tagged "done".
        if(v.getTag() == "back") {
            UiUtils.closePage(getCasa(), getParentPopup(), this);
            return;
        }
        if(v == weekdaysOption) {
            timeEntry.setDateType(DateType.DateTypeWeekdays);
            select(weekdaysOption);
            deselect(dateOption);
            deselect(durationOption);
            weekdayPicker.setVisibility(View.VISIBLE);
            datePicker.setVisibility(View.GONE);
            clockSelector.setVisibility(View.VISIBLE);
            // refreshSelection re-shows the pickers for the current time type, which the delay
            // option may have hidden.
            refreshSelection();
            return;
        }
        if(v == dateOption) {
            timeEntry.setDateType(DateType.DateTypeDate);
            select(dateOption);
            deselect(weekdaysOption);
            deselect(durationOption);
            clockSelector.setVisibility(View.VISIBLE);
            datePicker.setVisibility(View.VISIBLE);
            weekdayPicker.setVisibility(View.GONE);
            refreshSelection();
            return;
        }

        // The delay picker is reset to 0 hours 1 minute with a 23-hour maximum, a non-zero value,
        // so done can be enabled straight away.
        if(v == durationOption) {
            timeEntry.setDateType(DateType.DateTypeAfter);
            select(durationOption);
            deselect(weekdaysOption);
            deselect(dateOption);

            clockSelector.setVisibility(View.GONE);
            beforeAfterSelector.setVisibility(View.GONE);
            timePicker.setVisibility(View.GONE);
            delayPicker.setVisibility(View.VISIBLE);
            datePicker.setVisibility(View.GONE);
            weekdayPicker.setVisibility(View.GONE);
            timeSunInfo.setVisibility(View.GONE);
            hourPicker.setMaxValue(23);
            hourPicker.setValue(0);
            minutePicker.setValue(1);
            setDoneEnabled(true);
            return;
        }

        if(v == timeOption) {
            timeEntry.setTimeType(TimeType.TimeTypeHourMinute);
            select(timeOption);
            deselect(sunriseOption);
            deselect(sunsetOption);
            beforeAfterSelector.setVisibility(View.GONE);
            delayPicker.setVisibility(View.GONE);
            timePicker.setVisibility(View.VISIBLE);
            timeSunInfo.setVisibility(View.GONE);
            return;
        }

        // The time type is set before select because select calls updateSunInfo, which reads it.
        // select comes last so that, when the network has no location, updateSunInfo can hide the
        // offset pickers just shown and disable done after deselect enabled it.
        if(v == sunriseOption) {
            timeEntry.setTimeType(TimeType.TimeTypeSunrise);
            deselect(timeOption);
            deselect(sunsetOption);
            beforeAfterSelector.setVisibility(View.VISIBLE);
            delayPicker.setVisibility(View.VISIBLE);
            timePicker.setVisibility(View.GONE);
            timeSunInfo.setVisibility(View.VISIBLE);
            hourPicker.setMaxValue(12);
            hourPicker.setValue(0);
            minutePicker.setValue(0);
            select(sunriseOption);
            return;
        }

        if(v == sunsetOption) {
            timeEntry.setTimeType(TimeType.TimeTypeSunset);
            deselect(timeOption);
            deselect(sunriseOption);
            beforeAfterSelector.setVisibility(View.VISIBLE);
            delayPicker.setVisibility(View.VISIBLE);
            timePicker.setVisibility(View.GONE);
            timeSunInfo.setVisibility(View.VISIBLE);
            hourPicker.setMaxValue(12);
            hourPicker.setValue(0);
            minutePicker.setValue(0);
            select(sunsetOption);
            return;
        }

        if(v == beforeOption) {
            isBefore = true;
            select(beforeOption);
            deselect(afterOption);
            return;
        }

        if(v == afterOption) {
            isBefore = false;
            select(afterOption);
            deselect(beforeOption);
            return;
        }

        // Day views are recognised by the TimeWeekday tag set in createDayView; a click toggles
        // that day's value in the entry and its highlighted background together.
        if(v.getTag() instanceof TimeWeekday) {
            TimeWeekday weekday = (TimeWeekday)v.getTag();
            if(timeEntry.hasWeekdays(weekday.getValue())) {

                deselect(v);
                timeEntry.removeWeekdays(weekday.getValue());
            } else {
                select(v);
                timeEntry.addWeekdays(weekday.getValue());
            }
            return;
        }

        // timeSunInfo has this page as click listener only while updateSunInfo reports a missing
        // location, which needs a non-null network; the click opens the network settings page.
        if(v == timeSunInfo) {
            NetworkPage page = (NetworkPage)getCasa().getUi().showPage("NetworkPage", NetworkPage.class, true, true, getParentPopup(), null, null);
            page.open(network, network.getGrade(), NetworkPage.PageMode.NetworkPageModeSettings, null);
            return;
        }

        if(v.getTag() == "done") {
            switch (timeEntry.getDateType()) {
                case DateTypeWeekdays:
                case DateTypeDate:
                    if(timeEntry.getDateType() == DateType.DateTypeDate) {
                        timeEntry.setDay(datePicker.getDayOfMonth());
                        timeEntry.setMonth(datePicker.getMonth() + 1);

                        // Reverses the mapping made in onSetup: the marker slot minYear stores 0,
                        // and a year before the current one, which can only be the past-year slot,
                        // keeps the entry's own year. The if and else-if below both sit under the
                        // minYear check.
                        int year = datePicker.getYear();
                        if(minYear > 0)
                            if(year == minYear)
                                year = 0;
                            else if(year < currentYear) {
                                year = timeEntry.getYear();
                            }
                        if(timeEntry.getYear() != year)
                            timeEntry.setYear(year);
                    }
                    switch (timeEntry.getTimeType()) {
                        case TimeTypeHourMinute:
                            timeEntry.setHour(timePicker.getCurrentHour());
                            timeEntry.setMinute(timePicker.getCurrentMinute());
                            break;
                        case TimeTypeSunrise:
                        case TimeTypeSunset:
                            // Sun offsets are minutes, negative before the event: 1 hour 30
                            // minutes before sunrise stores -90.
                            int offset = hourPicker.getValue() * 60 + minutePicker.getValue();
                            if(isBefore)
                                offset *= -1;
                            timeEntry.setOffset(offset);
                            break;
                        default:
                            break;
                    }
                    break;
                case DateTypeAfter:
                    // A delay is stored as a positive number of minutes, for example 2 hours 5
                    // minutes as 125; no date or clock time is written in this mode.
                    timeEntry.setOffset(hourPicker.getValue() * 60 + minutePicker.getValue());
                    break;
                default:
                    break;
            }
            // The listener receives the edited entry before the page closes; back closes without
            // calling it.
            listener.onModel(timeEntry);
            UiUtils.closePage(getCasa(), getParentPopup(), this);
        }
    }

    /**
     * Select an option or a day
     * @param weekdayView The view to select
     */
    private void select(View weekdayView) {
        // Selecting the sunrise or sunset option also refreshes the sun text, which can disable
        // done.
        weekdayView.setBackground(UiUtils.getDrawable(getCasa(), R.drawable.datebackground_selected));
        if(weekdayView == sunriseOption || weekdayView == sunsetOption) {
            updateSunInfo();
        }
    }

    /**
     * Deselect an option or a day
     * @param weekdayView The view to deselect
     */
    private void deselect(View weekdayView) {
        weekdayView.setBackground(UiUtils.getDrawable(getCasa(), R.drawable.datebackground));
        // Deselecting a sun option re-enables done, clearing a disable left by updateSunInfo for a
        // missing location.
        if(weekdayView == sunriseOption || weekdayView == sunsetOption) {
            setDoneEnabled(true);
        }
    }

    /**
     * Create a new day view
     * @param weekday The day to use
     * @return View for the day
     */
    private TextView createDayView(TimeWeekday weekday) {
        TextView day = new TextView(getCasa());

        // Each day is a square of 38 density-independent pixels converted to pixels; at density 2
        // that is 76 pixels.
        int width = Math.round(38 * UiUtils.getResources(getCasa()).getDisplayMetrics().density);
        day.setMinHeight(width);
        day.setMaxHeight(width);
        day.setMinWidth(width);
        day.setMaxWidth(width);

        day.setTextColor(UiUtils.getResources(getCasa()).getColor(R.color.white));
        day.setBackground(UiUtils.getDrawable(getCasa(), R.drawable.datebackground));
        day.setGravity(Gravity.CENTER);

        int padding = Math.round(4 * UiUtils.getResources(getCasa()).getDisplayMetrics().density);
        day.setPadding(padding,  padding,  padding,  padding);
        day.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // The tag lets onClick tell day views from the other options and find the day to toggle.
        day.setTag(weekday);

        String s = ScheduleTime.getWeekdayName(weekday);
        day.setText(s == null ? "" : s);

        // Weight 1 gives each day an equal share of the extra space in the row, with 4 dp margins
        // on every side.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
        int margin = Math.round(4 * UiUtils.getResources(getCasa()).getDisplayMetrics().density);
        params.setMargins(margin, margin, margin, margin);

        day.setLayoutParams(params);
        day.setOnClickListener(this);

        // Days already in the entry start highlighted; this reads timeEntry, so setup must have
        // run.
        if(timeEntry.hasWeekdays(weekday.getValue())) {
            select(day);
        }
        return day;
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Changing the date can change the sun time previewed for a fixed-date entry.
        updateSunInfo();
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Done is disabled only when a delay picker changed in the delay mode and both pickers
        // read zero, so a delay of 0:00 can't be confirmed.
        setDoneEnabled(picker != minutePicker && picker != hourPicker || timeEntry.getDateType() != DateType.DateTypeAfter || (minutePicker.getValue() != 0 || hourPicker.getValue() != 0));
    }

    /**
     * Sets the enablement of the done button
     * @param enabled True to enable, false to disable
     */
    private void setDoneEnabled(boolean enabled) {
        // The right button is replaced with the same label and tag but the new enabled state;
        // without an action bar nothing happens.
        PageActionBar bar = getActionBarHelper();
        if(bar != null)
            bar.setRight(UiUtils.getString(getCasa(), R.string.btn_done_android), "done", null, this, enabled);
    }

    /**
     * Show the pickers and options matching the time type and offset
     */
    private void refreshSelection() {
        switch (timeEntry.getTimeType()) {
            case TimeTypeHourMinute:
                select(timeOption);
                timePicker.setVisibility(View.VISIBLE);
                beforeAfterSelector.setVisibility(View.GONE);
                delayPicker.setVisibility(View.GONE);
                timeSunInfo.setVisibility(View.GONE);
                break;
            case TimeTypeSunrise:
                timePicker.setVisibility(View.GONE);
                beforeAfterSelector.setVisibility(View.VISIBLE);
                delayPicker.setVisibility(View.VISIBLE);
                timeSunInfo.setVisibility(View.VISIBLE);
                select(sunriseOption);
                break;
            case TimeTypeSunset:
                timePicker.setVisibility(View.GONE);
                beforeAfterSelector.setVisibility(View.VISIBLE);
                delayPicker.setVisibility(View.VISIBLE);
                timeSunInfo.setVisibility(View.VISIBLE);
                select(sunsetOption);
                break;
            default:
                break;
        }

        // Zero or negative offsets select before and positive ones after, matching the sign
        // applied on done.
        if(timeEntry.getOffset2() <= 0) {
            isBefore = true;
            select(beforeOption);
            deselect(afterOption);
        } else {
            isBefore = false;
            select(afterOption);
            deselect(beforeOption);
        }
    }

    /**
     * Update the sunrise and sunset for a selected date
     */
    private void updateSunInfo() {
        // Without a network there is nothing to compute, and the info text keeps whatever it held.
        if(network == null) {
            return;
        }

        if(timeEntry.getTimeType() == TimeType.TimeTypeSunrise || timeEntry.getTimeType() == TimeType.TimeTypeSunset) {
            // A location of 0 on both axes counts as unset: the text becomes a clickable warning,
            // the offset pickers hide and done stays disabled until another option re-enables it.
            if(network.getLongitude() == 0 && network.getLatitude() == 0) {
                timeSunInfo.setText(R.string.time_suninfo_missing);
                timeSunInfo.setOnClickListener(this);
                timeSunInfo.setTextColor(UiUtils.alertColor);

                beforeAfterSelector.setVisibility(View.GONE);
                delayPicker.setVisibility(View.GONE);
                setDoneEnabled(false);
            } else {
                // The sun time is computed on temp from copy(), taking the picker's current,
                // unconfirmed date for fixed-date entries.
                ScheduleTime temp = timeEntry.copy();
                if(timeEntry.getDateType() == DateType.DateTypeDate) {
                    temp.setDay(datePicker.getDayOfMonth());
                    temp.setMonth(datePicker.getMonth() + 1);
                    temp.setYear(datePicker.getYear());
                }
                temp.computeSunTime(network);

                timeSunInfo.setOnClickListener(null);
                timeSunInfo.setTextColor(Color.BLACK);
                // If the copy comes back as a clock time, the no-rise or no-set text is shown;
                // otherwise the copy is switched to a clock time so formatTime prints the computed
                // time.
                if(temp.getTimeType() == TimeType.TimeTypeHourMinute) {
                    if(timeEntry.getDateType() == DateType.DateTypeDate)
                        timeSunInfo.setText(timeEntry.getTimeType() == TimeType.TimeTypeSunrise ? R.string.time_suninfo_norise_date : R.string.time_suninfo_noset_date);
                    else
                        timeSunInfo.setText(timeEntry.getTimeType() == TimeType.TimeTypeSunrise ? R.string.time_suninfo_norise : R.string.time_suninfo_noset);
                } else {
                    temp.setTimeType(TimeType.TimeTypeHourMinute);
                    if(timeEntry.getDateType() == DateType.DateTypeDate)
                        timeSunInfo.setText(UiUtils.formatString(getCasa(), timeEntry.getTimeType() == TimeType.TimeTypeSunrise ? R.string.time_suninfo_rise_date : R.string.time_suninfo_set_date, temp.formatTime()));
                    else
                        timeSunInfo.setText(UiUtils.formatString(getCasa(), timeEntry.getTimeType() == TimeType.TimeTypeSunrise ? R.string.time_suninfo_rise : R.string.time_suninfo_set, temp.formatTime()));

                }
            }
        }
    }

    @Override
    public void refresh() {
        // The help lists the delay entry only in the mode that offers the delay option.
        HelpFragment help = HelpFragment.newInstance(getCasa(), getParentPopup());
        help.addTextItem(R.string.btn_done_android, R.string.help_time_done);
        help.addTextItem(R.string.time_dateTypeWeekdays, R.string.help_time_weekdays);
        help.addTextItem(R.string.time_dateTypeDate, R.string.help_time_date);
        if(selectionMode == TimeSelectionMode.TimeSelectionAfterAllowed)
        help.addTextItem(R.string.time_after, R.string.help_time_after);
        help.addTextItem(R.string.time_hhmm, R.string.help_time_hhmm);
        help.addTextItem(R.string.time_sunrise, R.string.help_time_sunrise);
        help.addTextItem(R.string.time_sunset, R.string.help_time_sunset);
        help.show(getCasa().getSupportFragmentManager(), "TimePageHelp");
    }


}
