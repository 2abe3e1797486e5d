/*
 * Edits a working copy of a unit's daylight sensor settings and writes it back only when Done is
 * tapped; Cancel closes the page without writing. The displayed reading is the unit's output
 * level, minus the calibration at setUnit time, plus the current calibration. Entering a measured
 * value in the dialog sets the calibration so that the reading matches it. onSetup builds
 * sensitivity and tolerance sliders from JSON specs and subscribes to domain events for the unit.
 * onDestroyView cancels those events and clears the unit. setUnit must run before the view is set
 * up.
 */
package veldenia.ambi.pages;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

import veldenia.ambi.model.FixtureControl;
import veldenia.ambi.model.SensorSettings;
import veldenia.ambi.model.Unit;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

// Page for calibrating a daylight sensor and adjusting its sensitivity and tolerance
public class DaylightSensorPage extends PopupFragment implements View.OnClickListener {

	/**
	 * Copy made in setUnit; the unit's own settings stay untouched until saveCalibration.
	 */
	SensorSettings calibration;
	private Unit unit;
	/**
	 * Subtracted in the displayed value, so before any edit the display equals the unit's output
	 * level.
	 */
	private int initialValue;
	private TextView valueView;

	private void clearUnit() {
		unit = null;
	}

	private void showCalibrationDialog() {
		View v = getCasa().getLayoutInflater().inflate(R.layout.dialog_scene_name, null);

		EditText input = (EditText) v.findViewById(R.id.scene_name);
		UiUtils.setupTextInput(getCasa(), input);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);

		CalibrationClickListener handler = new CalibrationClickListener(this, input);
		androidx.appcompat.app.AlertDialog.Builder builder = UiUtils.createDialog(
				getCasa(), R.string.daylight_calibrationTitle, null, R.string.daylight_enterMeasuredValue, null,
				R.string.btn_ok, handler,
				R.string.btn_cancel, null);

		builder
			.setNeutralButton(R.string.btn_reset, handler)
			.setView(v);

		UiUtils.showDialog(
				getCasa(), "enterCalibrationValue", builder, true);
	}

	private void saveCalibration() {
		// The page closes even when the unit was already cleared and nothing is saved.
		if (unit != null)
			unit.setDaylightSensor(calibration);
		UiUtils.closePage(getCasa(), getParentPopup(), this);
	}

	final void resetOffset() {
		if (unit == null)
			return;

		// After the reset the display becomes the output level minus initialValue, e.g. 40 - 5 =
		// 35.
		calibration.setCalibration(0);

		onUnitChanged(unit);
	}

	private void updateValueText() {
		if (unit == null) return;

		// Example: output 40, initialValue 5, calibration 5 gives 40; setting the calibration to 8
		// gives 43.
		int value = unit.getOutputLevel() - initialValue + calibration.getCalibration();

		valueView.setText(Unit.formatLevel(value, unit));
	}

	void setOffsetFromValue(int value) {
		if (unit == null) return;

		// Example: output 40, initialValue 5 and an entered 50 give modelValue 35 and calibration
		// 15, so updateValueText shows 40 - 5 + 15 = 50, the entered value.
		int modelValue = unit.getOutputLevel() - initialValue;
		calibration.setCalibration(value - modelValue);
		onUnitChanged(unit);
	}

	@SuppressLint("SetTextI18n") @Override
	void onSetup() {
		View body = getView();
		// Setup is skipped if the view does not exist yet or no unit is set.
		if (body == null || unit == null) return;

		body.setBackgroundColor(UiUtils.getResources(getCasa()).getColor(R.color.lightbackground));

		body.findViewById(R.id.daylight_calibrate).setOnClickListener(this);

		valueView = (TextView) body.findViewById(R.id.daylight_calibrate_value);
		updateValueText();

		View sliderContainer = body.findViewById(R.id.daylight_sensitivity_footer);
		ViewGroup parent = (ViewGroup) sliderContainer.getParent();
		int index = parent.indexOfChild(sliderContainer);

		// The sliders are only inserted once, around the footer
		if (parent.getChildAt(index) instanceof ViewGroup == false) {

			// Index 0 is sensitivity with a range of 0 to 100; index 1 is tolerance with a range
			// of 0 to 50.
			float[] minValues = { 0f, 0f };
			float[] maxValues = { 100f, 50f };
			int[] labels = {
				R.string.daylight_sensitivity,
				R.string.daylight_tolerance
			};

			int insertAt = index;
			for (int i = 0; i < 2; ++i) {
				JSONObject sliderSpec = null;
				try {
					sliderSpec = new JSONObject(
							"{" +
							"\"type\":\"slider\", " +
							"\"name\":\"" + UiUtils.getString(getCasa(), labels[i]) + "\"," +
							"\"unit\":\"%\"," +
							"\"minf\":" + minValues[i] + "," +
							"\"maxf\":" + maxValues[i] +
							"}");
				} catch (Exception e) {
					// A JSON parse failure is only logged.
					CasaLog.error("fake " + e, e);
				}

				FixtureControl control = FixtureControl.fromJson(getCasa(), sliderSpec);

				View sliderView = getCasa().getLayoutInflater().inflate(control.getLayouts()[0], null);

				sliderView.setBackgroundColor(UiUtils.getResources(getCasa()).getColor(R.color.white));

				// The view object is not kept; constructing it binds the control to sliderView,
				// with SliderValueAnimation told the slider index and ranges.
				new FixtureControlView(
						null,
						control,
						sliderView,
						new SliderValueAnimation(this, i, minValues, maxValues),
						false,
						getCasa());

				// On the first pass only, if the child just before the footer is a ViewGroup, that
				// child is removed, then the child now two places after it. Insertion then starts
				// at the footer's shifted position.
				if (insertAt == index &&
						parent.getChildAt(insertAt - 1) instanceof ViewGroup) {

					parent.removeViewAt(insertAt - 1);
					parent.removeViewAt(insertAt + 1);

					insertAt -= 1;
				}

				parent.addView(sliderView, insertAt);
				// Each later slider goes three positions after the previous insertion point.
				insertAt += 3;
			}
		}

		// Observe
		getCasa().getDomain().dispatchEventWithArgs(this, new Object[]{unit});
	}

	@Override
	public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		CasaLog.info(this + "onCreateView ");
		return inflater.inflate(R.layout.daylight_sensor_page, container, false);
	}

	@Override
	public void onUnitChanged(Unit unit) {
		// Events for other units, or after clearUnit, are ignored.
		if (unit == this.unit && this.unit != null)
			updateValueText();
	}

	public void setUnit(Unit unit) {
		this.unit = unit;
		// unit must be non-null here, since getDaylight is called on it.
		this.calibration = unit.getDaylight().copy();
		this.initialValue = this.calibration.getCalibration();
	}

	@Override public boolean updateNavigation(boolean weAreCurrent) {
		// The action bar is left alone when the superclass declines or no unit is set.
		if (!super.updateNavigation(weAreCurrent) || unit == null)
			return false;

		PageActionBar ab = getActionBarHelper();
		if (ab != null) {
			ab.setTitleText(unit.name());
			ab.clearAll(false);
			ab.setLeft(UiUtils.getString(getCasa(), R.string.btn_cancel), "cancel", null, this, true);
			ab.setRight(UiUtils.getString(getCasa(), R.string.btn_done_android), "done", null, this, true);
		}

		return true;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Events are cancelled before the unit is cleared.
		getCasa().getDomain().cancelEvent(this);
		clearUnit();
	}

	@Override
	public void onClick(View v) {
		// Tags are compared with == against the same string literals passed as tags in
		// updateNavigation.
		if (v.getTag() == "cancel")
			UiUtils.closePage(getCasa(), getParentPopup(), this);
		else if (v.getTag() == "done")
			saveCalibration();
		else if (v.getId() == R.id.daylight_calibrate) {
			showCalibrationDialog();
		}
	}

	@Override
	public String toString() {
		return "DaylightSensorPage: ";
	}
}
