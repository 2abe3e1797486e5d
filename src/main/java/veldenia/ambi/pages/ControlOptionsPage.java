/*
 * Edits the control settings of one network in a popup page and stores them back when the user
 * taps done. controlOptions must be set, normally by setNetwork from the network's stored settings
 * or a new ControlSettings, before onSetup runs. Every toggle, update helper and child page reads
 * and writes that one object. onSetup wires the rows, fills the labels and weekday rows, and
 * inserts three duration sliders once. onClick routes the "cancel" and "done" tags, weekday rows,
 * behaviour menu items and row ids to toggles, child pages or the close methods. Cancel returns to
 * the parent without storing controlOptions, while done calls resetAll and passes it to the
 * network's settings.
 */
package veldenia.ambi.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import veldenia.ambi.model.ControlSettings;
import veldenia.ambi.model.DaySchedule;
import veldenia.ambi.model.FixtureControl;
import veldenia.ambi.model.ManualControlBehaviour;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.NetworkSettings;
import veldenia.ambi.model.ScheduleTime;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class ControlOptionsPage extends PopupFragment implements View.OnClickListener
{
	/**
	 * Network being edited; when null, saveAndClose has nowhere to store controlOptions and only
	 * closes.
	 */
	private Network2 network;
	private ViewGroup contentView;
	/**
	 * Working settings that every toggle and child page edits; they reach the network only in
	 * saveAndClose.
	 */
	ControlSettings controlOptions;
	/**
	 * Non-null once the behaviour menu has been shown; while set, onClick first tries to match
	 * each clicked view's id against behaviourLabelIds. Cleared in onDestroyView.
	 */
	private ActionMenuFragment behaviourMenu;

	/**
	 * Each toggle flips one flag in controlOptions and then refreshes its control, so the button
	 * shows the model's value.
	 */
	private void toggleActivateTimers()
	{
		controlOptions.setActivateTimersAfterStartup(!controlOptions.getActivateTimersAfterStartup());
		updateActivateTimersToggle();
	}

	private void toggleEnabled()
	{
		controlOptions.setEnabled(!controlOptions.getEnabled());
		updateEnabledState();
	}

	private void toggleUseLastLevels()
	{
		controlOptions.setUseLastLevels(!controlOptions.getUseLastLevels());
		updateUseLastLevels();
	}

	/**
	 * Indexed by ManualControlBehaviour ordinal: updateBehaviourInfo reads an entry by ordinal,
	 * and onClick turns a matching id back into index n with fromIndex, so the order must follow
	 * the enum and every value needs an entry.
	 */
	static final int[] behaviourLabelIds = 
	{ R.string.network_control_manualControlBehaviour0,
		R.string.network_control_manualControlBehaviour1,
		R.string.network_control_manualControlBehaviour2,
		R.string.network_control_manualControlBehaviour3 };

	/**
	 * Leaves without touching the network settings, so changes made on this page are dropped.
	 */
	private void cancelEdit()
	{
		UiUtils.returnToParent(getCasa(), getParentPopup(), this);
	}

	/**
	 * Builds one weekday row tagged with its DaySchedule, which onClick uses to open that day's
	 * page. With dayStart 6 and dayEnd 22 the label ends in "(6 - 22)"; the detail shows day and
	 * night timeouts, with an infinity sign passed to formatOrDefault as the fallback.
	 */
	private View createWeekdayView(DaySchedule daySettings)
	{
		View v = getCasa().getLayoutInflater().inflate(R.layout.network_control_weekday_item, null);
		v.setTag(daySettings);
		v.setOnClickListener(this);

		((TextView) v.findViewById(R.id.weekday_label)).setText(
				String.format(Locale.US, "%s (%d - %d)", ScheduleTime.getWeekdayName(daySettings.getWeekday()), daySettings.getDayStart(),
						daySettings.getDayEnd()));
		((TextView) v.findViewById(R.id.weekday_detail)).setText(
				String.format(Locale.US, "%s / %s", UiUtils.formatOrDefault(daySettings.getDayTimeout(), "\u221e"), UiUtils.formatOrDefault(daySettings.getNightTimeout(), "\u221e")));

		return v;
	}

	/**
	 * Adds one menu item per ManualControlBehaviour, skipping the default one when hideDefault is
	 * set, with fragment registered on each item; the menu is anchored at view and returned so the
	 * caller can keep it.
	 */
	static ActionMenuFragment createBehaviourMenu(Casa activity, PopupFragment fragment, boolean hideDefault, View view)
	{
		ActionMenuFragment menu = ActionMenuFragment.newInstance(activity);

		for (ManualControlBehaviour behaviour : ManualControlBehaviour.values())
		{
			if (hideDefault && behaviour == ManualControlBehaviour.ManualControlBehaviourDefault)
				continue;

			// Looks up the string named with the ordinal in package veldenia.regent. getIdentifier
			// returns 0 when there is no such string.
			menu.addItem(UiUtils.getResources(activity).getIdentifier("network_control_manualControlBehaviour" + behaviour.ordinal(), "string", "veldenia.regent"), fragment);
		}

		menu.showMenu(fragment, "SelectBehaviour", view);

		return menu;
	}

	/**
	 * resetAll runs on controlOptions before it is stored; when network is null or
	 * getOrCreateSettings returns null nothing is stored, but the page still closes.
	 */
	private void saveAndClose()
	{
		controlOptions.resetAll();

		NetworkSettings networkSettings = network != null ? network.getOrCreateSettings() : null;

		if (networkSettings != null)
			networkSettings.setControl(controlOptions);

		UiUtils.returnToParent(getCasa(), getParentPopup(), this);
	}

	/**
	 * GONE takes the network_controls group out of the layout while control is disabled, and the
	 * toggle is set to match.
	 */
	private void updateEnabledState()
	{
		contentView.findViewById(R.id.network_controls).setVisibility(controlOptions.getEnabled() ? View.VISIBLE : View.GONE);

		((ToggleButton) contentView.findViewById(R.id.control_options_enabled_toggle)).setChecked(controlOptions.getEnabled());
	}

	private void updateActivateTimersToggle()
	{
		((ToggleButton) contentView.findViewById(R.id.control_options_activateTimers_toggle)).setChecked(controlOptions.getActivateTimersAfterStartup());
	}

	/**
	 * Called during setup and after each behaviour pick in onClick.
	 */
	private void updateBehaviourInfo()
	{
		((TextView) contentView.findViewById(R.id.control_options_behaviour_info)).setText(behaviourLabelIds[controlOptions.getBehaviour().ordinal()]);
	}

	/**
	 * The footer switches between the on and off strings together with the toggle.
	 */
	private void updateUseLastLevels()
	{
		((ToggleButton) contentView.findViewById(R.id.control_options_useLastLevels_toggle)).setChecked(controlOptions.getUseLastLevels());
		((TextView) contentView.findViewById(R.id.control_options_useLastLevels_footer)).setText(controlOptions.getUseLastLevels() ? R.string.network_control_useLastLevelsFooter_on
				: R.string.network_control_useLastLevelsFooter_off);
	}

	@Override
	void onSetup()
	{
		// Nothing to wire before createChildView has inflated the content.
		if (contentView == null)
			return;

		// Rows gathered here are tinted together in one tintViews call below.
		ArrayList<Object> views = new ArrayList<Object>();

		ViewGroup layout = contentView;
		View useLastLevels = layout.findViewById(R.id.control_options_useLastLevels);
		useLastLevels.setEnabled(true);
		useLastLevels.setOnClickListener(this);
		((ToggleButton) contentView.findViewById(R.id.control_options_useLastLevels_toggle)).setOnCheckedChangeListener(new SwitchCheckListener(this, useLastLevels));
		views.add(useLastLevels);
		updateUseLastLevels();

		View enabled = layout.findViewById(R.id.control_options_enabled);
		enabled.setEnabled(true);
		enabled.setOnClickListener(this);
		((ToggleButton) contentView.findViewById(R.id.control_options_enabled_toggle)).setOnCheckedChangeListener(new CheckedToggleListener(this, enabled));
		views.add(enabled);

		View info = layout.findViewById(R.id.control_options_info);
		info.setEnabled(true);
		info.setOnClickListener(this);
		views.add(info);

		View activateTimers = layout.findViewById(R.id.control_options_activateTimers);
		activateTimers.setEnabled(true);
		activateTimers.setOnClickListener(this);
		views.add(activateTimers);
		((ToggleButton) contentView.findViewById(R.id.control_options_activateTimers_toggle)).setOnCheckedChangeListener(new CheckedChangeListener(this, activateTimers));

		View behaviour = layout.findViewById(R.id.control_options_behaviour);
		behaviour.setEnabled(true);
		behaviour.setOnClickListener(this);
		views.add(behaviour);
		updateBehaviourInfo();

		View fade = layout.findViewById(R.id.network_control_fade);
		fade.setEnabled(true);
		fade.setOnClickListener(this);
		views.add(fade);

		getCasa().getUi().tintViews(views.toArray(new View[0]), true);

		((TextView) contentView.findViewById(R.id.network_control_fade_detail)).setText(UiUtils.formatOrDefault(controlOptions.getFadeout(), null));

		ViewGroup weekdays = (ViewGroup) contentView.findViewById(R.id.network_control_weekdays);
		// Cleared first so a repeated onSetup replaces the weekday rows instead of adding a second
		// set.
		weekdays.removeAllViews();

		for (DaySchedule settings : controlOptions.getWeekdays())
		{
			weekdays.addView(createWeekdayView(settings));
		}

		// Parallel arrays, one entry per slider: startup, tap and dim duration. Values are divided
		// by 100 for the JSON, so the dim slider spans 3 to 20 s and the other two 0 to 3 s; the
		// raw arrays also go to each ChannelAnimation.
		int[] minValues = { 0, 0, 300 };
		int[] maxValues = { 300, 300, 2000 };
		int[] labelValues = { R.string.network_control_startupDuration, R.string.network_control_tapDuration, R.string.network_control_dimDuration };
		// Sliders go in at child positions 2, 3 and 4, which is why the check below looks at child
		// 2.
		int index = 2;

		// the duration sliders are inserted only once, starting at child position 2
		if (!(contentView.getChildAt(2) instanceof ViewGroup))
		{
			for (int n = 0; n < 3; ++n)
			{
				JSONObject json = null;

				try
				{
					json = new JSONObject("{\"type\":\"slider\", \"name\":\"" + UiUtils.getString(getCasa(), labelValues[n]) + "\",\"unit\":\"s\",\"min\":" + minValues[n] / 100
							+ ",\"max\":" + maxValues[n] / 100 + "}");
				}
				catch (Exception localException)
				{
					// On a failure json stays null and is still passed to FixtureControl.fromJson.
					CasaLog.error("fake " + localException, localException);
				}

				FixtureControl control = FixtureControl.fromJson(getCasa(), json);

				// Only the first layout of the control is inflated, and it gets a white
				// background.
				View sliderLayout = getCasa().getLayoutInflater().inflate(control.getLayouts()[0], null);
				sliderLayout.setBackgroundColor(UiUtils.getResources(getCasa()).getColor(R.color.white));

				// The FixtureControlView is not kept; it gets the inflated layout and a
				// ChannelAnimation told its slider index n and the range arrays.
				new FixtureControlView(null, control, sliderLayout, new ChannelAnimation(this, n, minValues, maxValues), false, getCasa());
				contentView.addView(sliderLayout, index);
				index++;
			}
		}

		// Runs after the sliders exist so the enabled group and timer toggle reflect
		// controlOptions.
		updateEnabledState();
		updateActivateTimersToggle();
	}

	@Override
	public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		CasaLog.info(this + "onCreateView");

		// Inflated against container for its layout params but not attached, because the
		// ScrollView below becomes its parent and is returned as the page's root.
		contentView = (ViewGroup) inflater.inflate(R.layout.control_options_page, container, false);
		ScrollView outerView = new ScrollView(getCasa());
		outerView.setBackgroundColor(UiUtils.getResources(getCasa()).getColor(R.color.lightbackground));
		outerView.addView(contentView);

		return outerView;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// Cleared so later clicks are no longer checked against the behaviour menu.
		behaviourMenu = null;
	}

	/**
	 * Replaces controlOptions with control.copy(), or a new ControlSettings when the settings or
	 * their control are null; a null group leaves controlOptions as it was.
	 */
	public void setNetwork(Network2 group)
	{
		network = group;

		if (network != null)
		{
			NetworkSettings networkSettings = network.getOrCreateSettings();
			ControlSettings control = networkSettings != null ? networkSettings.getControl() : null;
			controlOptions = control != null ? control.copy() : new ControlSettings();
		}
	}

	@Override
	public boolean updateNavigation(boolean isCurrent)
	{
		// Returns false and skips the action bar when the base class reports the page is not set
		// up.
		boolean setup = super.updateNavigation(isCurrent);

		if (setup == false)
			return false;

		PageActionBar actionBar = getActionBarHelper();

		if (actionBar != null)
		{
			actionBar.setBackgroundRes(R.string.more_network_setup_control);
			actionBar.setLeft(UiUtils.getString(getCasa(), R.string.btn_cancel), "cancel", null, this, true);
			actionBar.setRight(UiUtils.getString(getCasa(), R.string.btn_done_android), "done", null, this, true);
		}

		return true;
	}

	@Override
	public void onClick(View view)
	{
		// This check does not return, so the same click also runs through the tag and id checks
		// below. Menu items are added with ids looked up by the same string names as
		// behaviourLabelIds.
		if (behaviourMenu != null)
		{
			CasaLog.info("select behaviour " + view.getId());

			for (int n = 0; n < behaviourLabelIds.length; ++n)
			{
				CasaLog.info("check " + behaviourLabelIds[n]);

				if (behaviourLabelIds[n] == view.getId())
				{
					controlOptions.setBehaviour(ManualControlBehaviour.fromIndex(n));
					updateBehaviourInfo();
					break;
				}
			}
		}

		if (view.getTag() == "cancel")
		{
			cancelEdit();
			return;
		}

		if (view.getTag() == "done")
		{
			saveAndClose();
			return;
		}

		// Weekday rows open NetworkWeekdayOptionsPage and hand it controlOptions and the tapped
		// day, so its edits land in the same settings.
		if (view.getTag() instanceof DaySchedule)
		{
			NetworkWeekdayOptionsPage page = (NetworkWeekdayOptionsPage) getCasa().getUi().showPage("NetworkWeekdayOptionsPage", NetworkWeekdayOptionsPage.class, true, true,
					getParentPopup(), null, null);
			page.setData(controlOptions, (DaySchedule) view.getTag());
			return;
		}

		switch (view.getId())
		{
			case R.id.control_options_info:
			{
				((AboutPage) getCasa().getUi().showPage("AboutPage", AboutPage.class, true, true, getParentPopup(), null, null)).setPageName("controlInfo");
				break;
			}
			case R.id.control_options_behaviour:
			{
				// The default behaviour is hidden here; keeping the returned menu turns on the id
				// matching at the top of this method.
				behaviourMenu = createBehaviourMenu(getCasa(), this, true, view);
				break;
			}
			case R.id.control_options_activateTimers:
			{
				toggleActivateTimers();
				break;
			}
			case R.id.control_options_enabled:
			{
				toggleEnabled();
				break;
			}
			case R.id.control_options_useLastLevels:
			{
				toggleUseLastLevels();
				break;
			}
			case R.id.network_control_fade:
			{
				((IntervalPickerPage) getCasa().getUi().showPage("IntervalPickerPage", IntervalPickerPage.class, true, true, getParentPopup(), null, null))
						.configure(IntervalPickerPage.IntervalType.IntervalTypeMinuteSecond, UiUtils.getString(getCasa(), R.string.network_control_manualControlFadeout), 1, 3659,
								controlOptions.getFadeout(), false, null, new ToggleHandler(this));
				break;
			}
		}
	}

	@Override
	public String toString()
	{
		// Also used as the prefix of the onCreateView log line.
		return "NetworkControlOptionsPage: ";
	}
}
