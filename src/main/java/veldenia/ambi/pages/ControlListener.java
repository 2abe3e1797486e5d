/*
 * Lets the user edit one control action, such as what a button or event on a unit does, inside a
 * popup page. The caller must call init first: it stores the network, the unit id, the original
 * action and a working copy in `action`, and every later step reads these fields. onSetup builds a
 * row for the action type plus one row per parameter of that type. onClick opens a picker page for
 * the tapped row, and the picker's listener writes the result back into `action`.
 * updateWindowBackground compares `action` with `originalAction` to decide whether the Done button
 * is enabled, and Done calls updateTargetId before the page closes.
 */
package veldenia.ambi.pages;

import static veldenia.ambi.model.ControlActionType.*;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import veldenia.ambi.model.ActionParameter;
import veldenia.ambi.model.ActionParameterType;
import veldenia.ambi.model.ActionTarget;
import veldenia.ambi.model.Cell;
import veldenia.ambi.model.CellType;
import veldenia.ambi.model.ControlAction;
import veldenia.ambi.model.ControlActionType;
import veldenia.ambi.model.FirmwareProtocol;
import veldenia.ambi.model.Scene2;
import veldenia.ambi.model.Unit;
import veldenia.ambi.model.UnitElementTarget;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class ControlListener extends PopupFragment implements View.OnClickListener {
	/**
	 * Tags for the action bar buttons; onClick compares them by identity, so the tag must be this
	 * very constant object.
	 */
	private static final String BACK = "back";
	private static final String DONE = "done";

	/**
	 * The first child of the inflated scroll view; onSetup does nothing while it is null.
	 */
	private ViewGroup container;
	private Unit network;
	private int unitId;
	/**
	 * The action passed to init, kept unmodified so updateWindowBackground can tell whether the
	 * working copy differs from it.
	 */
	private ControlAction originalAction;
	/**
	 * The working copy that every parameter row and picker reads and writes; it is package-visible
	 * so the listener classes can update it.
	 */
	ControlAction action;

    /**
     * String resource used for the bar title when no event title was given; it is formatted with
     * unitId.
     */
    private int titleResId;
	private String title;
    /**
     * Row index into actionTypeTable and the index passed to the type's title, info and icon
     * lookups, so it must be 0 to 4.
     */
    private int controlType;
	/**
	 * True only when the working action differs from the original and can be saved; it sets
	 * whether the Done button is enabled.
	 */
	private boolean changed;

    // selectable action types per control type, null entries separate sections
    private final ControlActionType[][] actionTypeTable = {
        {
            ControlActionTypeNone,
            null,
            ControlActionTypeDimAndSave,
            ControlActionTypeCycleModes,
            null,
            ControlActionTypeControlScenes,
            ControlActionTypeCycleScenes,
            ControlActionTypeActiveStandby,
            ControlActionTypeEmergency,
            null,
            ControlActionTypePresence,
            ControlActionTypePresenceAndAbsence,
            ControlActionTypeAbsence,
            null,
            ControlActionTypeResumeAutomationGroup,
            ControlActionTypeResumeAutomationNetwork,
        },

        {
            ControlActionTypeNone,
            null,
            ControlActionTypeControlUnit,
            ControlActionTypeControlUnitElement,
            ControlActionTypeControlGroup,
            ControlActionTypeControlScene,
            ControlActionTypeControlNetwork,
            null,
            ControlActionTypeControlUnitTemperature,
            ControlActionTypeControlGroupColorTemperature,
            ControlActionTypeControlNetworkColorTemperature,
            null,
            ControlActionTypeCycleScenes,
            ControlActionTypeActiveStandby,
            null,
            ControlActionTypePresence,
            ControlActionTypePresenceAndAbsence,
            ControlActionTypeAbsence,
            null,
            ControlActionTypeResumeAutomationGroup,
            ControlActionTypeResumeAutomationNetwork,
            null,
            ControlActionTypeCycleModes,
        },

        {
            ControlActionTypeNone,
            null,
            ControlActionTypePresence,
            ControlActionTypePresenceAndAbsence,
            ControlActionTypeAbsence,
            null,
            ControlActionTypeResumeAutomationGroup,
            ControlActionTypeResumeAutomationNetwork,
        },

        {
            ControlActionTypeNone,
            null,
            ControlActionTypeControlUnit,
            ControlActionTypeControlUnitElement,
            ControlActionTypeControlGroup,
            ControlActionTypeControlScene,
            ControlActionTypeControlNetwork,
            null,
            ControlActionTypeControlUnitTemperature,
            ControlActionTypeControlGroupColorTemperature,
            ControlActionTypeControlNetworkColorTemperature,
            null,
            ControlActionTypeCycleScenes,
            ControlActionTypeActiveStandby,
            null,
            ControlActionTypeResumeAutomationGroup,
            ControlActionTypeResumeAutomationNetwork,
            null,
            ControlActionTypeCycleModes,
        },

        {
            ControlActionTypeNone,
            null,
            ControlActionTypeControlUnit,
            ControlActionTypeControlUnitElement,
            ControlActionTypeControlGroup,
            ControlActionTypeControlScene,
            ControlActionTypeControlNetwork,
            null,
            ControlActionTypeResumeAutomationGroup,
            ControlActionTypeResumeAutomationNetwork,
        },
    };

	/**
	 * Must run before the page is set up; the working action comes from control.emptyControl() and
	 * gets the unit id as its index, while `control` itself is only kept for comparison.
	 */
	void init(final Unit unit, final ControlAction control, int uid, int unitTypeTitle, String eventTitle, int ctrlType) {
		network = unit;
		unitId = uid;
		action = control.emptyControl();
		action.setIndex(uid);
		originalAction = control;
        titleResId = unitTypeTitle;
		title = eventTitle;
        controlType = ctrlType;
		changed = false;
	}

	@Override
	public View createChildView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // Fetches the inflated settings page and remembers its first child as the container that
        // later gets the type row and parameter rows.
        CasaLog.fine(toString() + "onCreateView");
		ScrollView scrollView = UiUtils.inflateScrollView(getCasa(), inflater, container,
				R.layout.unit_control_settings_page, true);
		this.container = (ViewGroup) scrollView.getChildAt(0);
		return scrollView;
	}

	@Override
	@SuppressLint("InflateParams")
	void onSetup() {
		// The view may not exist yet if setup runs before createChildView.
		if (container == null)
			return;
		container.setBackgroundColor(UiUtils.getResources(getCasa()).getColor(R.color.lightbackground));

        // The type row is inserted at child position 2 only the first time, so repeated setups
        // reuse it and don't stack duplicates.
        View controlTypeView = container.findViewById(R.id.unit_control_type);
        if (controlTypeView == null) {
            View unitControlType = getCasa().getLayoutInflater()
                    .inflate(R.layout.unit_control_type, null);
            container.addView(unitControlType, 2);
			controlTypeView = unitControlType.findViewById(R.id.unit_control_type);
			controlTypeView.setOnClickListener(this);
			getCasa().getUi().tintView(controlTypeView.findViewById(R.id.unit_control_type_icon), true);
        }
        // No selection is passed, so no check mark is shown here, and the row stays at full
        // opacity because it is clickable.
        updateControlTypeView(getCasa(), controlTypeView, action.getType(), controlType, null, true);

		ViewGroup parameterList = container.findViewById(R.id.parameter_container);
		// Parameter rows are rebuilt from scratch each time, so a type change made on the type
		// page replaces the old rows.
		parameterList.removeAllViews();
		ActionParameter[] parameters = action.getType().getParameters();
		if (parameters != null && parameters.length > 0) {
			for (ActionParameter parameter : parameters) {
				// A null view means the parameter is hidden for this firmware, so nothing is
				// added.
				View parameterView = createParameterView(parameter);
				if (parameterView != null) {
					parameterList.addView(parameterView);
				}
			}
		}
	}

	/**
	 * Fills a type row with the title, info and icon for `type` at index `typeIndex`, optionally
	 * shows a check mark, and dims the row when it can't be clicked.
	 */
	public static void updateControlTypeView(final Casa activity, View control, ControlActionType type, int typeIndex, ControlActionType selection, boolean clickable) {
		if (control == null)
			return;

		final View controlTypeView = control.findViewById(R.id.unit_control_type);

        TextView title = controlTypeView.findViewById(R.id.unit_control_type_title);
        title.setText(type.getTitleRes(typeIndex));

        TextView detail = controlTypeView.findViewById(R.id.unit_control_type_info);
        detail.setText(type.getInfoRes(typeIndex));

        final ImageView icon = controlTypeView.findViewById(R.id.unit_control_type_icon);
		icon.setImageDrawable(UiUtils.getDrawable(activity, type.getIconRes(typeIndex)));
        activity.getUi().tintView(icon, true);

        // With a selection, the mark shows a check only on the row whose type equals it and is
        // cleared on every other row.
        if (selection != null) {
            ImageView mark = controlTypeView.findViewById(R.id.unit_control_type_mark);
            android.graphics.drawable.Drawable markIcon = type != selection ? null :
                    UiUtils.getDrawable(activity, R.drawable.icon_checked).mutate();
            if (markIcon != null)
                markIcon.setColorFilter(UiUtils.tintFilter);
            mark.setImageDrawable(markIcon);
        }

        // Non-clickable rows are drawn at half opacity; a clickable call doesn't touch the alpha.
        if (!clickable) {
            title.setAlpha(0.5f);
            detail.setAlpha(0.5f);
            icon.setAlpha(0.5f);
        }
	}

	private void updateDoneButton() {
		PageActionBar bar = getActionBarHelper();
		if (bar != null)
			bar.setRight(UiUtils.getString(getCasa(), R.string.btn_done_android), DONE, null, this, changed);
	}

	/**
	 * Builds one row for a parameter, showing its current value and either a toggle or an arrow.
	 * It returns null only in one case: the network's protocol is below version 3, the action
	 * cycles scenes, and the parameter is the include-off-units flag.
	 */
	private View createParameterView(ActionParameter base) {
		// older protocol versions can't include off units when cycling scenes
		boolean isFwVersionSupported = network.getOwner().getProtocolVersion() >= FirmwareProtocol.ProtocolVersion3.getValue();
		if (isFwVersionSupported ||
				action.getType() != ControlActionType.ControlActionTypeCycleScenes ||
				base != ActionParameter.ActionParameterIncludeOffUnits)
		{
			ActionParameterType type = base.getType();
			LayoutInflater inflater = getCasa().getLayoutInflater();
			View parameterView = inflater.inflate(R.layout.action_parameter, null);
			View view = parameterView.findViewById(R.id.action_parameter);
			view.setTag(base);
			view.setOnClickListener(this);
			ImageView icon = parameterView.findViewById(R.id.action_parameter_icon);
			TextView title = parameterView.findViewById(R.id.action_parameter_title);
			TextView detail = parameterView.findViewById(R.id.action_parameter_detail);
			TextView detail2 = parameterView.findViewById(R.id.action_parameter_detail2);
			TextView info = parameterView.findViewById(R.id.action_parameter_info);
			ToggleButton on = parameterView.findViewById(R.id.action_parameter_toggle);
			ImageView arrow = parameterView.findViewById(R.id.action_parameter_arrow);

			title.setText(base.getTextRes());
			icon.setImageDrawable(UiUtils.getDrawable(getCasa(), base.getIconRes()));
            getCasa().getUi().tintView(icon, true);

			int infoRes = base.getInfoRes();
			if (infoRes > 0)
				info.setText(infoRes);
			else
				info.setVisibility(View.GONE);

			CharSequence detailText = null;
			CharSequence detail2Text = null;
			// Without a value both detail lines stay hidden and only the title and info show.
			Object value = action.getParameter(base);

            if (value != null) {
                switch (type) {
                    case ActionParameterTypeScene:
                    case ActionParameterTypeGroup:
                    case ActionParameterTypeUnit:
                        detailText = ((ActionTarget) value).name();
                        break;
                    case ActionParameterTypeSceneSet:
                    case ActionParameterTypeSceneList:
                    case ActionParameterTypeOneOrTwoScenes:
                        // List-valued parameters show their scene names on the second detail line
                        // rather than the first.
                        detail2Text = Scene2.joinNames((ArrayList) value);
                        break;
                    case ActionParameterTypeYesNo:
                        // the toggle below shows the value
                        break;
                    case ActionParameterTypeDuration:
                        int seconds = (Integer) action.getParameter(base);
                        // Seconds are shown as minutes and zero-padded seconds, e.g. 125 seconds
                        // gives 125/60 = 2 and 125%60 = 5, so "2:05".
                        detailText = String.format(Locale.US, "%d:%02d",
                                seconds / 60, seconds % 60);
                        break;
                    case ActionParameterTypeUnitAttribute:
                        detailText = value.toString();
                        break;
                }
            }
			// Empty detail text hides the line instead of leaving a blank gap.
			if (detailText != null && detailText.length() > 0) {
				detail.setVisibility(View.VISIBLE);
				detail.setText(detailText);
			}
			else
				detail.setVisibility(View.GONE);
			if (detail2Text != null && detail2Text.length() > 0) {
				detail2.setVisibility(View.VISIBLE);
				detail2.setText(detail2Text);
			}
			else
				detail2.setVisibility(View.GONE);

			// Yes/no parameters swap the arrow for a toggle bound to the value, and
			// CheckedSyncListener keeps the action in step with it.
			if (type == ActionParameterType.ActionParameterTypeYesNo) {
				arrow.setVisibility(View.GONE);
				on.setVisibility(View.VISIBLE);
				on.setChecked((Boolean) value);
				on.setOnCheckedChangeListener(new CheckedSyncListener(this, base, view));
			}
			else
				on.setVisibility(View.GONE);
			return parameterView;
		}
		else {
			return null;
		}
	}

	/**
	 * Recomputes `changed` and refreshes the Done button; the pickers' listeners call it after
	 * they write a value.
	 */
	public void updateWindowBackground() {
		changed = !UiUtils.isEqual(originalAction, action);
		if (changed) {
			// if any of the parameters are null or empty, don't allow saving
			ActionParameter[] parameters = action.getType().getParameters();
			if (parameters != null && parameters.length > 0) {
				for (ActionParameter parameter : parameters) {
					Object value = action.getParameter(parameter);
					// A missing value or an empty list blocks saving, even when the action
					// otherwise differs from the original.
					if (value == null || (value instanceof List<?> && ((List<?>) value).size() == 0)) {
						changed = false;
						break;
					}
				}
			}
			// a new unit based type still counts as a change
			if (!changed && action.getType() != originalAction.getType()) {
				// Because && binds tighter than ||, a new control-unit type counts as a change by
				// itself, while the unit-temperature type counts only when
				// network.containsAll(null) is true.
				if (action.getType() == ControlActionType.ControlActionTypeControlUnit ||
						action.getType() == ControlActionType.ControlActionTypeControlUnitTemperature &&
								network.containsAll((int[])null)) {
					changed = true;
				}
			}
		}
		updateDoneButton();
	}

    @Override
	public boolean updateNavigation(boolean set) {
		if (super.updateNavigation(set)) {
			PageActionBar bar = getActionBarHelper();
			if (bar != null) {
				// An explicit event title wins; otherwise the resource title is formatted with the
				// unit id.
				bar.setTitleText(title != null ? title :
                        UiUtils.formatString(getCasa(), titleResId, new Object[]{unitId}));
				bar.clearAll(false);
				Drawable icon = UiUtils.getDrawable(getCasa(), R.drawable.icon_back);
				bar.setLeft(UiUtils.getString(getCasa(), R.string.btn_back), BACK, icon, this, true);
			}
			updateDoneButton();
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		if (v.getTag() == BACK) {
			UiUtils.closePage(getCasa(), getParentPopup(), this);
		}
		else if (v.getTag() == DONE) {
            // Only Done resolves the target id against the network before closing; Back closes
            // without touching the original action.
            action.updateTargetId(network);
			UiUtils.closePage(getCasa(), getParentPopup(), this);
		}
        else if (v.getId() == R.id.unit_control_type) {
            // Opens the type picker with the table row for this control type, and passes this page
            // so the picker can update the action.
            ControlActionTypePage page = (ControlActionTypePage) getCasa()
                    .getUi().showPage("ControlActionTypePage", ControlActionTypePage.class,
                            true, true, getParentPopup(), null, null);
            page.setParameters(titleResId, title, controlType, unitId,
					actionTypeTable[controlType], action, this);
        }
		else if (v.getTag() instanceof ActionParameter) {
			final ActionParameter parameter = (ActionParameter) v.getTag();
			ActionParameterType type = parameter.getType();
			Object value = action.getParameter(parameter);
			switch (type) {
				case ActionParameterTypeUnit:
				{
					// The unit grid is built only while a current page exists, and it is shown
					// only if creation succeeded.
					if (getCasa().getUi().getCurrentPage() != null) {
						UnitGridPage page = (UnitGridPage) PopupFragment.create(getCasa(),
								UnitGridPage.class.getName(), getParentPopup(), null, null);
                        if (page != null) {
                            page.setViewModeValue(UnitViewMode.UnitViewModeSelectSingle);
                            page.setNetworkSite(network.getOwner(), null, network.getOwner().getCells());
                            final SceneFilter filter;
                            // The selectable units depend on the action type: any unit for
                            // control-unit, a lamp filter for unit temperature, and no filter
                            // otherwise.
                            switch (action.getType()) {
                                case ControlActionTypeControlUnit:
                                    filter = new UnitSelectAllListener(this);
                                    page.setCallbacks(filter);
                                    break;
                                case ControlActionTypeControlUnitTemperature:
                                    filter = new LampFilter(this);
                                    page.setCallbacks(filter);
                                    break;
                                default:
                                    filter = null;
                                    page.setCallbacks((SceneFilter) null);
                                    break;
                            }
                            // The chosen unit comes back through UnitPushButtonListener, which
                            // stores it under this parameter.
                            page.setParentPage(new UnitPushButtonListener(this, parameter));
                            page.setSelectedUnit((Unit) value);
                            getCasa().getUi().showFragment(page, "UnitGridPageForPushButton", true, true);
                        }
					}
				}
				break;

				case ActionParameterTypeOneOrTwoScenes:
				case ActionParameterTypeSceneList:
				case ActionParameterTypeSceneSet:
				case ActionParameterTypeScene:
				case ActionParameterTypeGroup:
				case ActionParameterTypeUnitAttribute:
				{
					// `select` holds the candidates offered and `selected` holds the current
					// choice, filled from a single target or from a list, depending on the
					// parameter type.
					List<ActionTarget> select = new ArrayList<ActionTarget>();
					List<ActionTarget> selected = new ArrayList<ActionTarget>();
					if (value != null) {
						switch (type) {
						case ActionParameterTypeScene:
						case ActionParameterTypeGroup:
						case ActionParameterTypeUnitAttribute:
							selected.add((ActionTarget) value);
							break;
						case ActionParameterTypeSceneSet:
						case ActionParameterTypeSceneList:
						case ActionParameterTypeOneOrTwoScenes:
							selected.addAll((Collection<? extends ActionTarget>) value);
							break;
						default:
							break;
						}
					}

					// Single choice is the default; only the three list-valued types pick a
					// multiple-choice mode.
					SceneSelectMode mode = SceneSelectMode.SceneSelectModeSingle;
					{ 
						switch (type) {
						case ActionParameterTypeOneOrTwoScenes:
							mode = SceneSelectMode.SceneSelectModeOneOrTwo; break;
						case ActionParameterTypeSceneList:
							mode = SceneSelectMode.SceneSelectModeMultipleOrdered; break;
						case ActionParameterTypeSceneSet:
							mode = SceneSelectMode.SceneSelectModeMultiple; break;
						default:
							break;
						}
					}
					if (type == ActionParameterType.ActionParameterTypeGroup) {
						// only show groups which contain a unit without a Hue id
						for (Cell group : network.getOwner().getGroups()) {
							for (Cell member : group.copyChildList()) {
								if (member.getCellType() == CellType.CellTypeUnit
										&& member.getUnit().getHueId() <= 0) {
									select.add((ActionTarget) group);
									break;
								}
							}
						}
					}
                    else if (type == ActionParameterType.ActionParameterTypeUnitAttribute) {
                        UnitElementTarget element = (UnitElementTarget) value;
                        // Attribute candidates are gathered around the current element, so this
                        // path expects the parameter to already hold a UnitElementTarget.
                        UnitElementTarget.collectTargets(network.getOwner(), element, select);
                    }
					else {
						// Every other type, scenes included, is offered the network's scenes,
						// fetched with the flag set to true.
						select.addAll(network.getOwner().getScenes(true));
					}
					SceneSelectPage page = (SceneSelectPage) getCasa().getUi().showPage(
							"SceneSelectPage", SceneSelectPage.class,
							true, true,
							getParentPopup(), null, null);
					// The listener stores the picked targets under this parameter, using the same
					// selection mode.
					page.setData(select, selected, mode, changed, false, new SceneSelectListener(this, parameter, mode));
				}
				break;

				case ActionParameterTypeDuration:
					IntervalPickerPage page = (IntervalPickerPage) getCasa().getUi().showPage("IntervalPickerPage", IntervalPickerPage.class,
						true, true, getParentPopup(), null, null);
					// The picker covers 0 to 3659 seconds, which is 60:59 in the minute:second
					// format.
					page.configure(IntervalPickerPage.IntervalType.IntervalTypeMinuteSecond, UiUtils.getString(getCasa(), parameter.getTextRes()), 0, 3659,
						(Integer) value, false, null, new ItemValueListener(this, parameter));
					break;

				case ActionParameterTypeYesNo: {
					// Flips the stored boolean, mirrors it on the row's toggle, then recomputes
					// whether the action can be saved.
					action.setParameter(parameter, Boolean.valueOf(!(Boolean) action.getParameter(parameter)));
					ToggleButton on = (ToggleButton) v.findViewById(R.id.action_parameter_toggle);
					on.setChecked((Boolean) action.getParameter(parameter));
					updateWindowBackground();
					break;
				}

				default:
					break;
			}
		}
	}

	@Override
	public String toString() {
		return "ControlActionPage: control=" + action;
	}
}
