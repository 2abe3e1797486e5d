/*
 * A popup page that lists control action types as tappable cells and lets the user pick one for a
 * control. setParameters must run before the page is set up, because onSetup reads the stored
 * types and the control. createChildView inflates a scroll page and keeps its first child as the
 * container. onSetup then inserts one cell for each type, enabling it only when the unit's network
 * offers what the type needs, such as scenes, groups, presence sensors, elements or colour
 * temperature. Tapping an enabled cell writes the type into the control, notifies the listener and
 * closes the page; the back button closes it without a change.
 */
package veldenia.ambi.pages;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import veldenia.ambi.model.ControlAction;
import veldenia.ambi.model.ControlActionType;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Unit;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

public class ControlActionTypePage extends PopupFragment implements View.OnClickListener {
	
	private int               titleResId;
	/**
	 * When title is non-null it is used as is; otherwise the title is formatted from titleResId
	 * with titleArg as its single argument.
	 */
	private String            title;
	private int               unitId;
	private int               titleArg;
	/**
	 * A null entry in this array marks a section break, not a type.
	 */
	private ControlActionType[] actionTypes;
	private ControlAction       control;
	
	private ViewGroup     container;
	private ControlListener listener;
	
	public void setParameters(int titleResId, String title, int unitId, int titleArg, ControlActionType[] actionTypes, ControlAction control, ControlListener listener) {
		
		this.titleResId  = titleResId;
		this.title       = title;
		this.unitId      = unitId;
		this.titleArg    = titleArg;
		this.actionTypes = actionTypes;
		this.control     = control;
		this.listener    = listener;
	}

	@Override
	@SuppressLint("InflateParams")
	void onSetup() {
		
		// container is only set in createChildView. Without a view there is nothing to fill.
		if (container == null)
			return;

		container.setBackgroundColor(UiUtils.getResources(getCasa()).getColor(R.color.lightbackground));
		
		Unit unit = control.getOwner();
		
		// Level-based types need a unit that has both a fixture and level control; without a unit
		// this stays false.
		boolean hasLevel      = unit != null && unit.getFixture() != null && unit.hasLevelControl();
		boolean hasNetwColorControl = false;
		boolean hasPresence   = false;
		boolean hasElements   = false;
		boolean hasScenes     = false;
		boolean hasGroups     = false;
		
		// With no unit or no network, every network flag below stays false, so every type that
		// depends on one is shown disabled.
		Network2 network = unit != null ? unit.getOwner() : null;
		if (network != null) {
			
			// The cast selects the int[] overload of supportsColorTemperature.
			hasNetwColorControl = network.supportsColorTemperature((int[]) null);
			hasPresence         = network.hasPresenceSensors();
			hasElements         = network.hasElements();
			hasScenes           = network.getScenes(true).size() > 0;
			hasGroups           = network.getGroups().size() > 0;
		}
		
		// null entries separate sections
		int cellId = 2;
		for (ControlActionType actionType : actionTypes) {

			// A null entry becomes a spacer followed by a separator, which takes two insertion
			// slots.
			if (actionType == null) {
				
				container.addView(UiUtils.createSpacer(getCasa()), cellId++);
				container.addView(UiUtils.createSeparator(getCasa()), cellId++);
				continue;
			}

			boolean enabled;

			switch (actionType) {
				case ControlActionTypeControlScene:
				case ControlActionTypeControlScenes:
				case ControlActionTypeCycleScenes:
				case ControlActionTypeActiveStandby:
				case ControlActionTypeEmergency:
					enabled = hasScenes;
					break;
				case ControlActionTypeControlUnitElement:
					enabled = hasElements;
					break;
				case ControlActionTypePresence:
				case ControlActionTypeAbsence:
				case ControlActionTypePresenceAndAbsence:
					enabled = hasPresence && hasScenes;
					break;
				case ControlActionTypeControlUnitTemperature:
				case ControlActionTypeControlNetworkColorTemperature:
					enabled = hasNetwColorControl;
					break;
				case ControlActionTypeCycleModes:
				case ControlActionTypeDimAndSave:
					enabled = hasLevel;
					break;
				case ControlActionTypeResumeAutomationNetwork:
					enabled = hasPresence;
					break;
				case ControlActionTypeResumeAutomationGroup:
					enabled = hasPresence && hasGroups;
					break;
				case ControlActionTypeControlGroup:
					enabled = hasGroups;
					break;
				case ControlActionTypeControlGroupColorTemperature:
					// network is non-null here, because hasNetwColorControl can only be true when
					// a network was found.
					enabled = hasNetwColorControl && network.groupsSupportColorTemperature();
					break;
				// Types not listed above are always enabled.
				default:
					enabled = true;
					break;
			}

			TextView footer;
			View cell = getCasa().getLayoutInflater().inflate(R.layout.unit_control_type, null);
			container.addView(cell, cellId++);
			View c = cell.findViewById(R.id.unit_control_type);
			// Disabled cells are still shown and tagged but get no click listener, so tapping them
			// does nothing.
			if (enabled)
				c.setOnClickListener(this);

			// The tag carries the type back to onClick, which reads it from the clicked view.
			c.setTag(actionType);
			getCasa().getUi().tintView(c.findViewById(R.id.unit_control_type_icon), true);
			
			// The absence cell gets an explanatory footer only when the network has no presence
			// sensors.
			if (!hasPresence && actionType == ControlActionType.ControlActionTypeAbsence) {

				footer = cell.findViewById(R.id.unit_control_type_footer);
				footer.setVisibility(View.VISIBLE);
				footer.setText(R.string.presenceSensor_config_footer_disabled);
			}

			// The shared helper receives the control's current type and this cell's enabled flag
			// to render the cell.
			ControlListener.updateControlTypeView(getCasa(), c, actionType, unitId, 
							 control.getType(), enabled);
		}
	}
	
	@Override
	public View createChildView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

		CasaLog.info(this + "onCreateView");
		
		ScrollView view = UiUtils.inflateScrollPage(getCasa(), inflater, parent, R.layout.unit_control_settings_page, true);
		// The scroll view's first child becomes the insertion container; onSetup does nothing
		// while it is still null.
		container = (ViewGroup)view.getChildAt(0);
		
		return view;
	}
	
	@Override
	public boolean updateNavigation(boolean left) {

		if (!super.updateNavigation(left))
			return false;
		
		PageActionBar actionBar = getActionBarHelper();
		
		if (actionBar != null) {

			// For example, with title null and titleArg 3, the title is the titleResId string
			// formatted with 3.
			String title = this.title != null ? this.title : UiUtils.formatString(getCasa(), titleResId, new Object[]{titleArg});
			actionBar.setTitleText(title);
			
			actionBar.clearAll(false);
			actionBar.setLeft(UiUtils.getString(getCasa(), R.string.btn_back), "back", 
								  UiUtils.getDrawable(getCasa(), R.drawable.icon_back), this, true);
		}
		
		return true;
	}

	@Override
	public void onClick(View v) {

		// This is an identity comparison with the literal "back" used in updateNavigation; equal
		// string literals are one instance in Java.
		if (v.getTag() == "back") {

			UiUtils.closePage(getCasa(), getParentPopup(), this);
			
		} else if (v.getId() == R.id.unit_control_type) {
			
			ControlActionType type = (ControlActionType)v.getTag();
			
			// The chosen type is written into the shared control before the listener is notified
			// and the page closes.
			control.setType(type);
			listener.updateWindowBackground();
			UiUtils.closePage(getCasa(), getParentPopup(), this);
		}
	}
	
	@Override
	public String toString() {
		
		return "ControlActionTypePage: control=" + control;
	}
}
