/*
 * Binds one row of a device control screen to a single fixture (Unit) or a group (UnitState) and
 * keeps the row and the model in step. The constructor picks the row's widgets by control type,
 * reads the starting value and registers with the domain, so model changes arrive through
 * onUnitStateChanged and onSceneStateChanged until clear() is called. The row keeps one normalized
 * level from 0 to 1, shown on a seek bar with 1000 steps. Drags, plus/minus steps, typed values
 * and switch toggles change that level, and sendLevel writes it back. For hue/saturation and x/y
 * rows, colour coordinates are also exchanged with a linked TreeNode set through addChild.
 */
package veldenia.ambi.pages;

import android.animation.IntEvaluator;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import veldenia.ambi.model.BallastFailureControl;
import veldenia.ambi.model.DeviceVariants.Variant;
import veldenia.ambi.model.FixtureColorSource;
import veldenia.ambi.model.FixtureControl;
import veldenia.ambi.model.FixtureControlType;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Scene2;
import veldenia.ambi.model.SensorFixtureControl;
import veldenia.ambi.model.SliderControl;
import veldenia.ambi.model.State;
import veldenia.ambi.model.TemperatureControl;
import veldenia.ambi.model.Unit;
import veldenia.ambi.model.UnitState;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.util.List;
import java.util.Locale;

/**
 * Acts as its own listener for the seek bar, the switch, clicks and long clicks. As a TreeNode it
 * reports itself expanded while the seek bar is being dragged.
 */
public class FixtureControlView extends NullModelListener
  implements TreeNode, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener, View.OnLongClickListener
{
  /**
   * The node given to addChild; sendLevel passes it the colour coordinates of colour rows, and
   * while it is expanded, display updates skip animation.
   */
  private TreeNode listener;
  final Unit fixture;
  final FixtureControl control;
  final TextView levelLabel;
  final SeekBar levelBar;
  final TextView valueLabel;
  final Drawable thumb;
  private final FixtureControlType controlType;
  private final FixtureControl colorSourceControl;
  private final TextView label;
  private final ToggleButton switchButton;
  final TextView colorLabel;
  private final ProgressBar activityIndicator;
  private final Casa activity;
  final ImageView minusButton;
  final ImageView plusButton;
  /**
   * Normalized value from 0 to 1 that the seek bar, the value label and every write to the model
   * are derived from.
   */
  private float level;
  /**
   * Step count per unit of slider span when the slider control has no mask; the constructor sets
   * 10 and setScale replaces it.
   */
  private float rangeFactor;
  /**
   * True while the user drags the seek bar; model updates are not applied to the level while it is
   * set.
   */
  private boolean tracking;
  /**
   * Set only for the duration of sendLevel so that the change notification caused by this row's
   * own write is ignored in onUnitStateChanged.
   */
  private boolean sending;
  private final UnitState group;
  /**
   * Animates the seek bar's progress property; setProgressAnimated replaces its target value
   * before each start.
   */
  private ObjectAnimator levelAnimator;
  private final int maxProgress = 1000;
  /**
   * Colour last applied or built by a hue/saturation row; null until applyColor or setLevel first
   * stores one.
   */
  private Integer lastColor;
  /**
   * Working hue, saturation and value of a hue/saturation row; the value component starts at full
   * and is carried unchanged into buildHsv.
   */
  private final float[] hsv = { 0.0F, 0.0F, 1.0F };
  /**
   * Working x/y coordinate of an x/y row; channel 0 edits x, channel 1 edits y.
   */
  private PointF colorPoint = new PointF();

  /**
   * 0 or 1; picks hue or saturation for colour rows and x or y for x/y rows.
   */
  private int channel;
  /**
   * Format for slider values, replaced by the control's description when that is not null.
   */
  private String valueFormat = "%.1f";
  // -1 right after the touch started, the level at touch start after the first move, -2 while dragging
  private float dragStartLevel;
  /**
   * While true, plus/minus long presses keep stepping and model updates are not applied; this
   * class only reads it.
   */
  boolean repeating = false;

  /**
   * Shared by the minus and plus buttons through setClickListeners.
   */
  private final View.OnTouchListener repeatTouchListener = new PressTouchListener(this);

  /**
   * The view's id chooses the channel of colour rows, and onlyName shows the fixture's or group's
   * name for the control and makes the labels open the rename dialog. Either fixture or group is
   * expected to be set.
   */
  public FixtureControlView(Unit fixture, FixtureControl control, View view, UnitState group, boolean onlyName, Casa activity)
  {
    // Default of ten steps per unit of slider span until setScale is called.
    this.rangeFactor = 10.0F;

    this.fixture = fixture;
    this.group = group;
    this.control = control;
    // Must follow the fixture and control assignments, because resolveType reads both.
    this.controlType = resolveType();
    this.colorSourceControl = (fixture != null) ? fixture.getFixture().getColorSourceControl() : null;
    this.activity = activity;

    // A null description keeps the default one-decimal format.
    setValueFormat(control.getDescription());

    // lets onClick recognise clicks on the row itself
    view.setTag(this);

    // Registers the row for model notifications; clear() undoes this.
    getActivity().getDomain().dispatchEvent(this);

    String description = control.getName();

    // With onlyName, a fixture uses its own parameter text and a group uses a label shared by its
    // units; otherwise the control's name is shown.
    if ((onlyName) && (this.fixture != null))
      description = this.fixture.getParameterText(control);
    else if ((onlyName) && (this.group != null)) {
      description = Unit.sharedLabel(control, this.group.getUnits());
    }
    this.label = ((TextView)view.findViewById(R.id.device_control_label));
    this.levelLabel = ((TextView)view.findViewById(R.id.device_control_level_label));

    if (this.label != null) {
      this.label.setText(description);
      // Labels react to clicks only with onlyName, and then onClick opens editName.
      if (onlyName) this.label.setOnClickListener(this);
    }
    if (this.levelLabel != null) {
      this.levelLabel.setText(description);
      if (onlyName) this.levelLabel.setOnClickListener(this);
    }
    this.switchButton = ((ToggleButton)view.findViewById(R.id.device_control_switch));
    this.colorLabel = ((TextView)view.findViewById(R.id.device_control_color));
    this.activityIndicator = ((ProgressBar)view.findViewById(R.id.device_control_activity));
    this.levelBar = ((SeekBar)view.findViewById(R.id.device_control_level));
    this.minusButton = ((ImageView)view.findViewById(R.id.device_control_minus));
    this.plusButton = ((ImageView)view.findViewById(R.id.device_control_plus));

    getActivity().getUi().tintViews(new View[] { this.minusButton, this.plusButton }, false);
    this.valueLabel = ((TextView)view.findViewById(R.id.device_control_value));

    if ((levelBar != null) && (levelLabel != null))
    {
      // 1000 steps give a resolution of 0.001 of the normalized level; every conversion in this
      // class multiplies or divides by 1000.
      levelBar.setMax(1000);

      if ((controlType == FixtureControlType.FixtureControlTypeRGB) || (controlType == FixtureControlType.FixtureControlTypeXY))
      {
        // the row's view id selects the colour channel
        int stringId = view.getId();

        // Any id other than 0 or 1 falls back to channel 0.
        if ((stringId < 0) || (stringId > 1)) stringId = 0 ;
        UnitState source = (fixture != null) ? fixture : group;
        int[] npid = (controlType == FixtureControlType.FixtureControlTypeRGB) ? new int[] { R.string.control_colorHue, R.string.control_colorSaturation } : new int[] { R.string.control_colorX, R.string.control_colorY };
        String[] nsid = (controlType == FixtureControlType.FixtureControlTypeRGB) ? new String[] { "control_colorHue", "control_colorSaturation" } : new String[] { "control_colorX", "control_colorY" };

        // The source formats the label from the resource name and id; with neither fixture nor
        // group the plain resource string is used.
        if (source != null) {
          levelLabel.setText(source.formatValue(nsid[stringId], npid[stringId], getActivity()));
        }
        else {
          levelLabel.setText(npid[stringId]);
        }
        channel = stringId;

        if ((controlType == FixtureControlType.FixtureControlTypeRGB) && (channel == 0))
        {
          // The hue row's track is a strip cut from the top of the hue bitmap, so the bar shows
          // the colour range behind the thumb.
          Bitmap bitmap = BitmapFactory.decodeResource(UiUtils.getResources((AppCompatActivity)getActivity()), R.drawable.hue_range);
          // The strip is one pixel high for the Occhio variant and two otherwise.
          int height = (getActivity().getDomain().isVendorIn(new Variant[] {Variant.Occhio})) ? 1 : 2;
          levelBar.setProgressDrawable(new BitmapDrawable(UiUtils.getResources((AppCompatActivity)getActivity()), Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), height)));
        }
        else
        {
          // mutate() gives this bar its own drawable state, so tinting it does not change other
          // bars loaded from the same resource.
          levelBar.setProgressDrawable(UiUtils.getDrawable((AppCompatActivity)getActivity(), R.drawable.levelprogress).mutate());
        }
      }
      else
      {
        levelBar.setProgressDrawable(UiUtils.getDrawable((AppCompatActivity)getActivity(), R.drawable.levelprogress).mutate());
      }

      // A mutated thumb lets the drag code change its alpha without affecting thumbs of other
      // rows.
      this.thumb = UiUtils.getDrawable((AppCompatActivity)getActivity(), R.drawable.thumb).mutate();

      levelBar.setThumb(this.thumb);
      levelBar.addOnLayoutChangeListener(new ColorFilterLayoutListener(this));

      // Starts as a 0 to 1000 animation on the progress property; only its end value and duration
      // are changed later.
      this.levelAnimator = ObjectAnimator.ofObject(levelBar, "progress", new IntEvaluator(), new Object[] { Integer.valueOf(0), Integer.valueOf(1000) });
    }
    else
    {
      this.thumb = null;
    }

    switch (controlType)
    {
    case FixtureControlTypeSlider:
    case FixtureControlTypeDimmer:
    case FixtureControlTypeColorTemperature:
    case FixtureControlTypeVertical:
    case FixtureControlTypeWhite:
    case FixtureControlTypeWhiteColorBalance:
    case FixtureControlTypeRGB:
    case FixtureControlTypeXY:
      // Rows without a seek bar or level label get none of the slider wiring.
      if ((levelBar == null) || (levelLabel == null)) break;
      levelBar.setVisibility(View.VISIBLE);
      minusButton.setVisibility(View.VISIBLE);
      plusButton.setVisibility(View.VISIBLE);
      setClickListeners(new View[] { minusButton, plusButton });

      valueLabel.setVisibility(View.VISIBLE);
      valueLabel.setOnClickListener(this);
      levelLabel.setVisibility(View.VISIBLE);

      // A fixture's level comes from its packed state value normalized by the control; a group
      // reads the matching aggregate per type.
      float level = 0.0F;
      if (this.fixture != null) {
        level = control.toNormalized((int)control.packValue(this.fixture.getState()));
      }
      else if (this.group != null) {
        switch (controlType) {
        case FixtureControlTypeSlider:
        case FixtureControlTypeDimmer:
          level = this.group.getRange();
          break;
        case FixtureControlTypeColorTemperature:
          int[] interval = new int[2];
          this.group.containsAll(interval);
          // Maps the group's temperature into its interval, e.g. interval 2700..6500 and index
          // 4600 give 0.5; an interval with equal ends leaves 0.
          if (interval[1] != interval[0]) level = ((float)this.group.getIndex() - interval[0]) / (interval[1] - interval[0]);
          break;
        case FixtureControlTypeVertical:
          level = this.group.getOffset();
          break;
        case FixtureControlTypeWhite:
          level = this.group.getBrightness();
          break;
        case FixtureControlTypeWhiteColorBalance:
          level = this.group.getLevel();
          break;
        default:
          break;
        }

      }

      this.level = level;
      // Colour rows replace the level just read with the hue, saturation, x or y of the current
      // colour.
      if (controlType == FixtureControlType.FixtureControlTypeRGB)
        applyColor(getColorIndex(), null);
      else if (controlType == FixtureControlType.FixtureControlTypeXY) {
        applyPoint(getColorPoint());
      }

      levelBar.addOnLayoutChangeListener(new SliderPaddingListener(this));

      // The first display is set without animation.
      updateDisplay(false);

      if ((controlType == FixtureControlType.FixtureControlTypeVertical) || (controlType == FixtureControlType.FixtureControlTypeWhiteColorBalance)) {
        levelBar.addOnLayoutChangeListener(new CenterPinLayoutListener(this, view));
      }

      // Set last, after the starting progress has been written.
      levelBar.setOnSeekBarChangeListener(this); break;
    case FixtureControlTypeOnOff:
      switchButton.setVisibility(View.VISIBLE);
      this.colorLabel.setVisibility(View.INVISIBLE);

      // A fixture is on when its packed value is above zero, a group when its range is above zero.
      if (fixture != null)
        switchButton.setChecked(control.packValue(this.fixture.getState()) > 0L);
      else if (group != null) {
        switchButton.setChecked(group.getRange() > 0.0F);
      }

      // Attached after the starting state so that it is not sent back as a user change.
      this.switchButton.setOnCheckedChangeListener(this);
      // A click anywhere on the row toggles the switch through onClick.
      view.setOnClickListener(this);
      // Removes the top and bottom padding of the row's first child for switch rows.
      RelativeLayout stringId = (RelativeLayout)((ViewGroup)view).getChildAt(0);
      stringId.setPaddingRelative(stringId.getPaddingStart(), 0, stringId.getPaddingEnd(), 0);
      break;
    case FixtureControlTypeAmbientTemperature:
    case FixtureControlTypeBattery:
    case FixtureControlTypeOverheatIndicator:
    case FixtureControlTypeBallastFailureIndicator:
    case FixtureControlTypeSensor:
    case FixtureControlTypeButton:
    case FixtureControlTypePushButton:
      switchButton.setVisibility(View.GONE);
      this.colorLabel.setVisibility(View.VISIBLE);
      this.colorLabel.setTextColor(-16777216);

      // Fills the label text once; with no fixture the call returns at once.
      onUnitStateChanged(this.fixture);

      if ((controlType == FixtureControlType.FixtureControlTypeButton) || (controlType == FixtureControlType.FixtureControlTypePushButton)) {
        this.activityIndicator.setVisibility(View.INVISIBLE);
        colorLabel.setTextColor(-1);

        GradientDrawable text = new GradientDrawable();
        text.setShape(GradientDrawable.RECTANGLE);
        text.setColor(UiUtils.accentColor);
        // Half the minimum height as radius gives rounded ends, e.g. min height 48 gives radius 24
        // and 24 px side padding.
        int stringId1 = colorLabel.getMinHeight() / 2;
        CasaLog.info("radius=" + stringId1);
        text.setCornerRadius(stringId1);
        colorLabel.setBackground(text);
        colorLabel.setPaddingRelative(stringId1, 0, stringId1, 0);
        // Push buttons react to touch through ValueTouchListener, plain buttons to a single click.
        if (controlType == FixtureControlType.FixtureControlTypePushButton)
          colorLabel.setOnTouchListener(new ValueTouchListener(this));
        else {
          colorLabel.setOnClickListener(this);
        }
      }
      else {
        activityIndicator.setVisibility(View.GONE);
      }
      break;
    default:
      break;
    }

    // A click on a sensor row requests a sensor update through onClick.
    if (controlType == FixtureControlType.FixtureControlTypeSensor) {
      view.setOnClickListener(this);
    }
    // Posts a sync of the slider display after construction; rows without a seek bar skip it.
    scheduleSync();
  }

  /**
   * Sets the working HSV from a colour, or from backupHsv when given so that exact wheel values
   * are kept, and then derives the level of this row's channel.
   */
  private void applyColor(int colorIndex, float[] backupHsv)
  {
    // Nothing changes when the colour equals the last one.
    if ((this.lastColor != null) && (this.lastColor.intValue() == colorIndex)) {
      return;
    }
    float[] local = this.hsv;

    if (backupHsv == null) {
      Color.colorToHSV(colorIndex, local);
    }
    else {
      System.arraycopy(backupHsv, 0, local, 0, local.length);
    }

    // Greys have hue and saturation 0; the hue is then placed at 180 degrees so the hue row's
    // level is 0.5 instead of the end of the bar.
    if ((local[0] == 0.0F) && (local[1] == 0.0F)) {
      local[0] = 180.0F;
    }
    this.lastColor = colorIndex;

    // Hue is divided by 360, e.g. hue 90 gives level 0.25; saturation is already 0 to 1.
    this.level = UiUtils.clamp(this.channel == 1 ? local[1] : local[0] / 360.0F);
  }

  /**
   * Stores the x/y point, with null meaning (0, 0), and takes the level from x for channel 0 or y
   * for channel 1; an equal point changes nothing.
   */
  private void applyPoint(PointF point)
  {
    if (this.colorPoint.equals(point)) return;
    if (point != null)
      this.colorPoint.set(point);
    else {
      this.colorPoint.set(0.0F, 0.0F);
    }

    this.level = UiUtils.clamp(this.channel == 0 ? this.colorPoint.x : this.colorPoint.y);
  }

  /**
   * One repeat cycle for a held plus or minus button: while repeating it steps once and posts the
   * next cycle after 400 ms; once repeating is false it ends tracking and sends the final level.
   */
  void repeatStep(View view, float scale)
  {
    if (this.repeating) {
      this.tracking = false;

      if (view == this.minusButton)
        stepDown(scale);
      else if (view == this.plusButton) {
        stepUp(scale);
      }
      getActivity().getDomain().getHandler().postDelayed(new DelayedLayoutRunnable(this, view, scale), 400L);
    }
    else {
      this.tracking = false;
      sendLevel();
    }
  }

  /**
   * Opens the rename dialog, only when the network owning the fixture or the group's first unit is
   * a manager network.
   */
  private void editName(TextView nameView) {
    Unit fixture = this.fixture;
    Network2 network = null;
    List units = null;

    if (fixture != null)
      network = fixture.getOwner();
    if (this.group != null) {
      units = this.group.getUnits();
    }
    if (network == null && units != null && units.size() > 0) {
      network = ((Unit)units.get(0)).getOwner();
    }

    if ((network == null) || (!network.isManager())) {
      return;
    }

    // With more than one unit, the message tells how many units the name will be applied to.
    String message = (units == null) || (units.size() <= 1) ? null : UiUtils.formatString(getActivity(), R.string.control_enterNameMessage, new Object[] { Integer.valueOf(units.size()) });

    LayoutInflater inflater = this.activity.getLayoutInflater();

    View layout = inflater.inflate(R.layout.dialog_scene_name, null);

    EditText inputNew = (EditText)layout.findViewById(R.id.scene_name);
    inputNew.setText(nameView.getText());
    inputNew.setSelection(inputNew.getText().length());
    UiUtils.focusInput(getActivity(), inputNew);

    EditText inputClick = (EditText)layout.findViewById(R.id.button_name);

    // Button controls also show a second field with the button text, prefilled from the colour
    // label.
    if ((control.getControlType() == FixtureControlType.FixtureControlTypePushButton) || (control.getControlType() == FixtureControlType.FixtureControlTypeButton))
    {
      inputClick.setText(this.colorLabel.getText());
      inputClick.setSelection(inputClick.getText().length());
      UiUtils.focusInput(getActivity(), inputClick);
      inputClick.setVisibility(View.VISIBLE);
    }

    // SaveNameDialogListener receives both fields, the group's units and the label to update.
    AlertDialog.Builder dialog = UiUtils.createDialog(this.activity, R.string.control_enterName, null, -1, message, R.string.btn_ok, new SaveNameDialogListener(this, inputNew, inputClick, units, nameView), R.string.btn_cancel, null);

    dialog.setView(layout);
    UiUtils.showDialog(this.activity, "EnterValue", dialog, true);
  }

  /**
   * Moves the seek bar to round(level * 1000), e.g. 0.4567 gives 457, over 300 ms when animated;
   * nothing happens if the bar is already there.
   */
  private void setProgressAnimated(boolean animate)
  {
    int progress = Math.round(this.level * 1000.0F);
    if (this.levelBar.getProgress() != progress) {
      if (animate) {
        this.levelAnimator.setIntValues(progress);
        this.levelAnimator.setDuration(300L);
        this.levelAnimator.start();
      } else {
        this.levelBar.setProgress(progress);
      }
    }
  }

  /**
   * Takes the other row's component from coordinates: the saturation row keeps hue (capped below
   * 360), the hue row keeps saturation, and x/y rows keep the coordinate they do not edit.
   */
  private void applyHsv(float[] coords)
  {
    if (controlType == FixtureControlType.FixtureControlTypeRGB) {
      this.hsv[this.channel == 1 ? 0 : 1] = this.channel == 1 ? Math.min(coords[0] * 360.0F, 359.99F) : coords[1];
    } else if (this.channel == 0) {
      this.colorPoint.y = coords[1];
    } else {
      this.colorPoint.x = coords[0];
    }
  }

  /**
   * Each button gets click, long click and repeat touch handling from this row.
   */
  private void setClickListeners(View[] views)
  {
    for (View view : views) {
      view.setOnClickListener(this);
      view.setOnLongClickListener(this);
      view.setOnTouchListener(this.repeatTouchListener);
    }
  }

  /**
   * Range text for the value dialog's message, e.g. "2700K ... 6500K"; null when the value label
   * is hidden or the type has no range.
   */
  private String getValueRange() {
    if (this.valueLabel.getVisibility() != View.VISIBLE) return null;

    switch (controlType) {
    case FixtureControlTypeSlider:
      SliderControl control = (SliderControl)this.control;
      return String.format(Locale.US, this.valueFormat + "%s ... " + this.valueFormat + "%s", new Object[] { Float.valueOf(control.getMinFloat()), control.getUnitText(), Float.valueOf(control.getMaxFloat()), control.getUnitText() });
    case FixtureControlTypeColorTemperature:
      TemperatureControl control2 = (TemperatureControl)this.control;
      return String.format(Locale.US, "%dK ... %dK", new Object[] { Integer.valueOf(control2.getMinValue()), Integer.valueOf(control2.getMaxValue()) });
    case FixtureControlTypeRGB:
      return this.channel == 1 ? "0% ... 100%" : "0 ... 360";
    case FixtureControlTypeXY:
      return "0.0 ... 1.0";
    }
    return null;
  }

  /**
   * Keeps the leading run of digits and dots, e.g. "4600 K" gives "4600" and "12.5 %" gives
   * "12.5"; text starting with another character, such as a sign, gives an empty string.
   */
  private String parseNumber(String valueText)
  {
    if (valueText == null) return null;
    String[] parts = valueText.split("[^0-9.]");
    return parts[0];
  }

  /**
   * Moves the bar to the level and writes the value label in the unit of the control type, falling
   * back to a percentage with one decimal.
   */
  void updateDisplay(boolean canAnimate) {
    if (this.levelBar == null) {
      return;
    }

    setProgressAnimated(canAnimate);
    if (!canAnimate) this.levelBar.setProgress(Math.round(this.level * 1000.0F));
    String text = String.format(Locale.US, "%.1f %%", new Object[] { Float.valueOf(this.level * 100.0F) });
    float value;
    float base;
    switch (controlType) {
    case FixtureControlTypeSlider:
      SliderControl control = (SliderControl)this.control;
      value = control.getMinFloat();
      base = control.getMaxFloat() - value;
      text = String.format(Locale.US, this.valueFormat + " %s", new Object[] { Float.valueOf(value + base * this.level), control.getUnitText() });
      break;
    case FixtureControlTypeColorTemperature:
      TemperatureControl tempControl = (TemperatureControl)this.control;
      int min = tempControl.getMinValue();
      int temp = Math.round(min + (tempControl.getMaxValue() - min) * this.level);
      // Rounds to the nearest 50 K, e.g. 3840 has remainder 40 and becomes 3850, 3820 becomes
      // 3800.
      int temp2 = temp % 50;
      // round to the nearest 50 K
      text = String.format(Locale.US, "%d K", new Object[] { Integer.valueOf(temp + (temp2 < 25 ? -temp2 : 50 - temp2)) });
      break;
    // This case has no break, so vertical rows also run the centre pin ordering below.
    case FixtureControlTypeVertical:
      text = String.format(Locale.US, "%.1f", new Object[] { Float.valueOf(this.level * 100.0F) });
    case FixtureControlTypeWhiteColorBalance:
      // Between 0.45 and 0.55 the bar is drawn over the centre pin, elsewhere the pin is drawn
      // over the bar.
      if ((this.level > 0.45D) && (this.level < 0.55D))
      {
        this.levelBar.bringToFront();
      } else {
        View pin = ((View)this.levelBar.getParent()).findViewById(R.id.center_pin);
        ((View)pin.getParent()).bringToFront();
      }
      break;
    case FixtureControlTypeRGB:
      int colorIndex2 = this.lastColor.intValue();
      float[] hsv = new float[3];
      Color.colorToHSV(colorIndex2, hsv);
      // Hue is read from the stored colour while saturation is above zero and the level is below
      // 0.999; otherwise it comes from level * 360, since a grey colour has hue 0 and a full turn
      // wraps to 0.
      text = this.channel == 1 ? String.format(Locale.US, "%.1f %%", new Object[] { Float.valueOf(hsv[1] * 100.0F) }) : String.format(Locale.US, "%d", new Object[] { Integer.valueOf(Math.round((hsv[1] > 0.0F) && (this.level < 0.999D) ? hsv[0] : this.level * 360.0F)) });

      break;
    case FixtureControlTypeXY:
      value = this.channel == 0 ? colorPoint.x : colorPoint.y;
      CasaLog.info("value=" + value);
      // Rounds to three decimals, e.g. 0.31274 shows as 0.313.
      float val = Math.round(value * 1000.0F) / 1000.0F;
      text = String.format(Locale.US, "%.3f", new Object[] { Float.valueOf(val) });
    }

    this.valueLabel.setText(text);
  }

  /**
   * Steps in units of getRange, e.g. a fixture dimmer with mask 255 at level 0.5: round(127.5) =
   * 128, minus 1 gives 127/255, about 0.498; then sends the result.
   */
  private void stepDown(float scale) {
    float range = getRange();
    int step = toStep(scale);
    setLevel((Math.round(this.level * range) - step) / range);
    sendLevel();
  }

  /**
   * Animation is allowed only while the user is not dragging and the linked node is not expanded.
   */
  final boolean canAcceptUpdate()
  {
    return (!this.tracking) && ((this.listener == null) || (!this.listener.isExpanded()));
  }

  /**
   * Converts a typed value into a level and sends it, e.g. a slider from 0 to 50 with input 20
   * gives (20 - 0) / 50 = 0.4.
   */
  void setLevelFromValue(float value) {
    float base = 0.0F;
    float range;
    switch (controlType)
    {
    case FixtureControlTypeSlider:
      SliderControl control = (SliderControl)this.control;
      base = control.getMinFloat();
      range = control.getMaxFloat() - base;
      break;
    case FixtureControlTypeColorTemperature:
      if (this.fixture != null) {
        TemperatureControl control1 = (TemperatureControl)this.control;
        base = control1.getMinValue();
        range = control1.getMaxValue() - base;
      }
      else {
        // Without a valid group interval the temperature is treated as a 0 to 100 scale.
        range = 100.0F;
        if (this.group != null) {
          int[] interval = new int[2];
          if (this.group.containsAll(interval)) {
            base = interval[0];
            range = interval[1] - base;
          }
        }
      }

      break;
    case FixtureControlTypeRGB:
      range = this.channel == 1 ? 100.0F : 360.0F;
      break;
    case FixtureControlTypeXY:
      range = 1.0F;
      break;
    // Other types take the input as a percentage.
    default:
      range = 100.0F;
    }
    setLevel((value - base) / range);
    sendLevel();
  }

  /**
   * Writes the level to the model; the sending flag, cleared in finally even on exceptions, makes
   * onUnitStateChanged ignore the notifications this write causes.
   */
  private void sendLevel()
  {
    this.sending = true;
    try {

    if (controlType == FixtureControlType.FixtureControlTypeRGB) {
      // A colour row applies the colour and gives the linked node hue as 0 to 1 and saturation.
      UiUtils.applyColor(this.lastColor, this.fixture == null ? this.group : this.fixture);
      float[] hsv = buildHsv();
      this.listener.addChildAt(this, new float[] { hsv[0] / 360.0F, hsv[1] });
      return;
    }if (controlType == FixtureControlType.FixtureControlTypeXY) {
      UnitState source = this.fixture != null ? this.fixture : this.group;
      if (source != null) {
        // An x/y row writes both coordinates and passes them to the linked node; with no source
        // nothing is written.
        source.setXy(this.colorPoint.x, this.colorPoint.y);
        this.listener.addChildAt(this, new float[] { this.colorPoint.x, this.colorPoint.y });
      }
      return;
    }if (this.fixture != null) {
      State state = this.fixture.getState();
      // The write goes into a copy of the fixture's state, which then replaces the state through
      // setState.
      if (state != null)
        state = state.copy();
      int value = this.control.fromNormalized(this.level);
      this.control.writeData(value, state);

      if ((this.control.getControlType() == FixtureControlType.FixtureControlTypeColorTemperature) && (this.colorSourceControl != null))
      {
        // Setting a colour temperature also switches the fixture's colour source to temperature.
        this.colorSourceControl.writeData(FixtureColorSource.FixtureColorSourceTemperature.ordinal(), state);
      }

      this.fixture.setState(state);
      return;
    }if (this.group != null)
    {
      switch (controlType) {
      case FixtureControlTypeSlider:
      case FixtureControlTypeDimmer:
        this.group.applyLevel(this.level);
        break;
      case FixtureControlTypeColorTemperature:
        int[] interval = new int[2];
        this.group.containsAll(interval);
        // Maps the level into the group's interval, e.g. 2700..6500 at 0.25 gives 3650.
        int value2 = Math.round(interval[0] + this.level * (interval[1] - interval[0]));
        this.group.setTemperature(value2);
        break;
      case FixtureControlTypeVertical:
        this.group.setAuxLevel(this.level);
        break;
      case FixtureControlTypeWhite:
        this.group.setBrightness(this.level);
        break;
      case FixtureControlTypeWhiteColorBalance:
        this.group.setLevel(this.level);
      }
    }
    } finally {
      this.sending = false;
    }
  }

  private void stepUp(float scale)
  {
    float range = getRange();
    int step = toStep(scale);
    setLevel((Math.round(this.level * range) + step) / range);
    sendLevel();
  }

  /**
   * Grows the repeat step by 1.4 each cycle, capped at one twelfth of the range, e.g. range 100
   * goes 1.4, 1.96, 2.74 up to 8.33.
   */
  float accelerate(float scale)
  {
    return Math.min(scale * 1.4F, getRange() / 12.0F);
  }

  /**
   * Converts a step scale into a whole step count in units of getRange.
   */
  private int toStep(float scale) {
    if (controlType == FixtureControlType.FixtureControlTypeColorTemperature) {
      int scaleFactor = 0;

      if (this.fixture != null) {
        TemperatureControl control = (TemperatureControl)this.control;
        scaleFactor = control.getMaxValue() - control.getMinValue();
      }
      else if (this.group != null) {
        int[] interval = new int[2];
        if (this.group.containsAll(interval)) {
          scaleFactor = interval[1] - interval[0];
        }
      }
      // colour temperature moves in steps of 50 K
      if (scaleFactor > 0) {
        // A temperature span of 1000 K has 20 steps of 50 K, so with range 100 the step is
        // round(100 / 20) = 5, which is 50 K.
        return Math.round(scale * getRange() / (scaleFactor / 50.0F));
      }

      return Math.round(scale);
    }
    return Math.round(scale);
  }

  final Casa getActivity()
  {
    return this.activity;
  }

  /**
   * Number of steps in the full level range: 360 for hue, 100 for saturation, 1000 for x/y, the
   * slider mask or span times rangeFactor, the dimmer mask for a fixture, 255 for a group dimmer,
   * and 100 otherwise.
   */
  private float getRange()
  {
    if (controlType == FixtureControlType.FixtureControlTypeRGB) {
      return this.channel == 1 ? 100.0F : 360.0F;
    }

    if (controlType == FixtureControlType.FixtureControlTypeXY) {
      return 1000.0F;
    }

    if ((this.fixture != null) || (this.group != null)) {
      if (controlType == FixtureControlType.FixtureControlTypeSlider) {
        SliderControl control = (SliderControl)this.control;
        // E.g. a maskless slider from 0 to 5 with rangeFactor 10 gives 50 steps of 0.1.
        return control.getMask() > 0L ? control.getMask() : (control.getMaxFloat() - control.getMinFloat()) * this.rangeFactor;
      }

      if (this.fixture != null) {
        if (controlType == FixtureControlType.FixtureControlTypeDimmer) {
          return this.control.getMask();
        }
        return 100.0F;
      }
      if ((this.group != null) && (controlType == FixtureControlType.FixtureControlTypeDimmer)) {
        return 255.0F;
      }
    }
    return 100.0F;
  }

  /**
   * Colour of the fixture or group as used by applyColor; 0 when neither is set.
   */
  private int getColorIndex()
  {
    int colorIndex = 0;
    if (this.fixture != null) {
      colorIndex = this.fixture.getLevelIndex();
    }
    else if (this.group != null) {
      colorIndex = this.group.getCount();
    }
    return colorIndex;
  }

  private PointF getColorPoint() {
    if (this.fixture != null) {
      return this.fixture.getPosition();
    }

    if (this.group != null) {
      return this.group.getPosition();
    }
    return null;
  }

  /**
   * Opens a numeric input prefilled from the value label, with the control's unit and range;
   * FloatInputListener handles the result.
   */
  private void showValueDialog()
  {
    LayoutInflater inflater = this.activity.getLayoutInflater();

    View layout = inflater.inflate(R.layout.dialog_enter, null);

    EditText inputText = (EditText)layout.findViewById(R.id.enter_number);
    inputText.setText(parseNumber(this.valueLabel.getText().toString()));
    inputText.setSelection(inputText.getText().length());
    UiUtils.focusInput(getActivity(), inputText);
    ((TextView)layout.findViewById(R.id.enter_unit)).setText(getUnit());

    AlertDialog.Builder dialog = UiUtils.createDialog(this.activity, -1, this.levelLabel.getText().toString(), -1, getValueRange(), R.string.btn_ok, new FloatInputListener(this, inputText), R.string.btn_cancel, null);

    dialog.setView(layout);
    UiUtils.showDialog(this.activity, "EnterValue", dialog, true);
  }

  /**
   * Posts UpdateRunnable2 through runLater with no delay; rows without a seek bar do nothing.
   */
  private void scheduleSync() {
    if (this.levelBar == null) return;
    UiUtils.runLater(getActivity(), new UpdateRunnable2(this), 0);
  }

  /**
   * Builds HSV for sending: the hue row takes hue from the level, capped below 360, and keeps the
   * stored saturation; the saturation row keeps the stored hue and takes saturation from the
   * level.
   */
  private float[] buildHsv()
  {
    return new float[] { this.channel == 1 ? this.hsv[0] : Math.min(this.level * 360.0F, 359.99F), this.channel == 1 ? Math.max(0.0F, this.level) : this.hsv[1], this.hsv[2] };
  }

  /**
   * A fixture slider with a mask of 1 that is button-like is shown as an on/off switch; every
   * other control keeps its own type.
   */
  private FixtureControlType resolveType()
  {
    return (this.fixture != null) && (this.control.isButtonLike()) && (this.control.getControlType() == FixtureControlType.FixtureControlTypeSlider) && (this.control.getMask() == 1L) ? FixtureControlType.FixtureControlTypeOnOff : this.control.getControlType();
  }

  /**
   * Unit shown beside the dialog input; null when the value label is hidden and a percent sign for
   * types not listed.
   */
  private String getUnit()
  {
    if (this.valueLabel.getVisibility() != View.VISIBLE) return null;
    switch (controlType) {
    case FixtureControlTypeSlider:
      SliderControl control = (SliderControl)this.control;
      return control.getUnitText();
    case FixtureControlTypeColorTemperature:
      return "K";
    case FixtureControlTypeRGB:
      return this.channel == 1 ? "%" : "";
    case FixtureControlTypeXY:
      return "";
    case FixtureControlTypeVertical:
      return "";
    }
    return "%";
  }

  public float getLevel() {
    return this.level;
  }

  /**
   * Replaces the steps-per-unit factor used by getRange for maskless sliders.
   */
  public void setScale(float controlScale) {
    this.rangeFactor = controlScale;
  }

  /**
   * Refreshes colour rows when their own group reports a scene change, unless the user is dragging
   * or repeating.
   */
  @Override
  public void onSceneStateChanged(Scene2 model) {
    if ((this.group != null) && (this.group == model) && (!this.tracking) && (!this.repeating))
    {
      if ((controlType == FixtureControlType.FixtureControlTypeRGB) || (controlType == FixtureControlType.FixtureControlTypeXY))
      {
        if (controlType == FixtureControlType.FixtureControlTypeRGB)
          applyColor(getColorIndex(), null);
        else
          applyPoint(getColorPoint());
        updateDisplay(canAcceptUpdate());
      }
    }
  }

  @Override
  public void addChild(TreeNode child)
  {
    this.listener = child;
  }

  /**
   * Receives coordinates from a linked node: a ColorWheel sets the whole colour or point of this
   * row, any other node only the component this row does not edit.
   */
  @Override
  public void addChildAt(TreeNode child, float[] coords)
  {
    if ((controlType == FixtureControlType.FixtureControlTypeRGB) || (controlType == FixtureControlType.FixtureControlTypeXY))
    {
      if (controlType == FixtureControlType.FixtureControlTypeRGB) {
        // Hue is capped just below 360 because a full turn is the same colour as 0.
        float[] hsv = { Math.min(coords[0] * 360.0F, 359.999F), coords[1], 1.0F };
        int localColor = Color.HSVToColor(hsv);
        if ((child instanceof ColorWheel))
          applyColor(localColor, hsv);
        else
          applyHsv(coords);
      }
      else if ((child instanceof ColorWheel))
        applyPoint(new PointF(coords[0], coords[1]));
      else {
        applyHsv(coords);
      }

      updateDisplay(canAcceptUpdate());
    }
  }

  public void setValueFormat(String valueFormat)
  {
    if (valueFormat == null) return;
    this.valueFormat = valueFormat;
  }

  /**
   * Clamps and stores a new level, updates the stored colour or point of colour rows, and
   * refreshes the display; it does not send.
   */
  public void setLevel(float level)
  {
    float v = UiUtils.clamp(level);
    // An unchanged level returns early.
    if (!(Math.abs(this.level - v) > 0.0F)) {
      return;
    }

    this.level = v;

    if (controlType == FixtureControlType.FixtureControlTypeRGB) {
      int colorIndex = Color.HSVToColor(buildHsv());
      if ((this.lastColor == null) || (this.lastColor.intValue() != colorIndex))
      {
        this.lastColor = colorIndex;
      }
    } else if (controlType == FixtureControlType.FixtureControlTypeXY) {
      if (this.channel == 0)
        this.colorPoint.x = this.level;
      else {
        this.colorPoint.y = this.level;
      }
    }
    updateDisplay(canAcceptUpdate());
  }

  /**
   * Applies a model change to the row, returning for null sources and while this row is sending.
   */
  @Override
  public void onUnitStateChanged(Unit source)
  {
    if ((source == null) || (this.sending))
      return;
    float l;
    if (this.fixture != null) {
      switch (controlType) {
      case FixtureControlTypeSlider:
      case FixtureControlTypeDimmer:
      case FixtureControlTypeColorTemperature:
      case FixtureControlTypeVertical:
      case FixtureControlTypeWhite:
      case FixtureControlTypeWhiteColorBalance:
        // Slider types take only their own fixture's changes and ignore them during a drag or
        // repeat.
        if ((source != this.fixture) || (this.tracking) || (this.repeating)) return;

        int index = (int)this.control.packValue(source.getState());
        l = this.control.toNormalized(index);
        break;
      case FixtureControlTypeOnOff:
        if (source == this.fixture) {
          // The listener is detached so that showing the model's state does not count as a user
          // toggle.
          this.switchButton.setOnCheckedChangeListener(null);
          this.switchButton.setChecked(this.control.packValue(this.fixture.getState()) > 0L);
          this.switchButton.setOnCheckedChangeListener(this);
        }
        return;
      case FixtureControlTypeAmbientTemperature:
      case FixtureControlTypeBattery:
      case FixtureControlTypeOverheatIndicator:
      case FixtureControlTypeBallastFailureIndicator:
        if (source == this.fixture) {
          int value = (int)this.control.packValue(this.fixture.getState());
          String text;
          if (controlType == FixtureControlType.FixtureControlTypeAmbientTemperature) {
            text = String.format(Locale.US, "%d C", new Object[] { Integer.valueOf(value) });
          }
          else if (controlType == FixtureControlType.FixtureControlTypeBattery) {
            text = String.format(Locale.US, "%d", new Object[] { Integer.valueOf(value) });
          }
          else if (controlType != FixtureControlType.FixtureControlTypeBallastFailureIndicator) {
            // Types not handled above, such as the overheat indicator, show yes for a non-zero
            // value and no for zero.
            this.colorLabel.setText(value != 0 ? R.string.btn_yes : R.string.btn_no);
            return;
          }
          else {
            BallastFailureControl control = (BallastFailureControl)this.control;
            int stringId;
            switch (control.getStatus(this.fixture.getState())) {
            case BallastFailureStatusCurrentLimit:
              stringId = R.string.lamps_currentLimit;
              break;
            case BallastFailureStatusShortCircuit:
              stringId = R.string.lamps_shortCircuit;
              break;
            case BallastFailureStatusOpenCircuit:
              stringId = R.string.lamps_openCircuit;
              break;
            default:
              stringId = R.string.btn_ok;
              break;
            }
            // Line breaks in the status text are replaced by spaces so it fits on one line.
            text = UiUtils.getString(getActivity(), stringId).replace('\n', ' ');
          }
          this.colorLabel.setText(text);
        }
        return;
      case FixtureControlTypeSensor:
        // Sensor text is refreshed on every notification, whatever the source.
        double sensorValue = this.fixture.getSensorValue(this.control.getRelayIndex());
        this.colorLabel.setText(((SensorFixtureControl)this.control).formatValue(sensorValue));
        return;
      case FixtureControlTypeButton:
      case FixtureControlTypePushButton:
        if (source == this.fixture) {
          this.colorLabel.setText(this.fixture.getParameterLabel(this.control));
          // The activity indicator is visible while the button's packed value is above zero.
          if (this.control.packValue(this.fixture.getState()) > 0L) this.activityIndicator.setVisibility(View.VISIBLE); else
            this.activityIndicator.setVisibility(View.INVISIBLE);
        }
        return;
      default:
        return;
      }
    }
    else
    {
      // A group row reacts to the group itself or any of its units.
      if ((this.group == null) || (this.group != source) && (!this.group.getUnits().contains(source)))
      {
        return;
      }
      // -1 marks types with no group level; they and changes during a drag or repeat are ignored.
      l = -1.0F;
      switch (controlType) {
      case FixtureControlTypeSlider:
      case FixtureControlTypeDimmer:
        l = this.group.getRange();
        break;
      case FixtureControlTypeColorTemperature:
        int[] interval = new int[2];
        this.group.containsAll(interval);
        l = ((float)this.group.getIndex() - interval[0]) / (interval[1] - interval[0]);
        break;
      case FixtureControlTypeVertical:
        l = this.group.getOffset();
        break;
      case FixtureControlTypeWhite:
        l = this.group.getBrightness();
        break;
      case FixtureControlTypeWhiteColorBalance:
        l = this.group.getLevel();
      }
      if ((l == -1.0F) || (this.tracking) || (this.repeating)) return;

    }

    setLevel(l);
  }

  @Override
  public void clear()
  {
    // This undoes the dispatchEvent from the constructor. It must be called when the row is
    // discarded, or the domain keeps notifying it.
    this.activity.getDomain().cancelEvent(this);
  }

  /**
   * Reports the row expanded only while it is being dragged.
   */
  @Override
  public boolean isExpanded()
  {
    return this.tracking;
  }

  /**
   * Writes the full or zero value for the switch; a fixture gets a copy of its state through
   * applyState, a group gets level 1 or 0.
   */
  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
  {
    if (this.fixture != null) {
      State state = this.fixture.getState();
      if (state != null)
        state = state.copy();
      int value = this.control.fromNormalized(!isChecked ? 0.0F : 1.0F);
      this.control.writeData(value, state);

      this.fixture.applyState(state, null); return;
    }if (this.group != null)
      this.group.applyLevel(!isChecked ? 0.0F : 1.0F);
  }

  /**
   * Routes clicks by view: the row itself (tagged in the constructor), the button label, the step
   * buttons, the value label or the name labels.
   */
  @Override
  public void onClick(View view)
  {
    if (view.getTag() == this) {
      if (controlType == FixtureControlType.FixtureControlTypeSensor)
        this.fixture.getOwner().getGatewayManager().onSensorUpdate((SensorFixtureControl)this.control, this.fixture);
      if (controlType == FixtureControlType.FixtureControlTypeOnOff)
        this.switchButton.setChecked(!this.switchButton.isChecked());
    }
    else if ((controlType == FixtureControlType.FixtureControlTypeButton) && (view == this.colorLabel)) {
      if (this.fixture != null) {
        CasaLog.info("activate pulse");
        // Sends the button command with the control's channel count.
        this.fixture.sendCommand(this.control.getChannelCount(), true);
      }
    }
    else if (view == this.minusButton)
      stepDown(1.0F);
    else if (view == this.plusButton)
      stepUp(1.0F);
    else if (view == this.valueLabel)
      showValueDialog();
    else if ((view == this.label) || (view == this.levelLabel))
      editName((TextView)view);
  }

  /**
   * Starts repeated stepping only while repeating is set, and consumes the long click then.
   */
  @Override
  public boolean onLongClick(View view)
  {
    if ((this.repeating) && ((view == this.minusButton) || (view == this.plusButton))) {
      repeatStep(view, 1.0F);
      return true;
    }

    return false;
  }

  /**
   * Handles drag progress only while tracking and not repeating: the first change after touch down
   * stores the old level without sending, and later changes show the thumb, mark the drag with -2
   * and send each new level.
   */
  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    if ((this.tracking) && (!this.repeating)) {
      float v = seekBar.getProgress() / 1000.0F;

      if (this.dragStartLevel != -1.0F) {
        seekBar.getThumb().setAlpha(255);

        this.dragStartLevel = -2.0F;
        setLevel(v);
        sendLevel();
      } else {
        this.dragStartLevel = this.level;
        setLevel(v);
      }
    }
  }

  /**
   * Hides the thumb until the first real drag move and marks the touch as just started.
   */
  @Override
  public void onStartTrackingTouch(SeekBar seekBar)
  {
    seekBar.getThumb().setAlpha(0);

    this.dragStartLevel = -1.0F;
    this.tracking = true;
  }

  /**
   * After a plain tap the bar is reset to the old level and animated to the new one; tracking then
   * ends, a sync is posted and the final level is sent once.
   */
  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    if (this.dragStartLevel >= 0.0F) {
      float savedLevel = this.level;
      this.level = this.dragStartLevel;
      setProgressAnimated(false);
      this.level = savedLevel;
      setProgressAnimated(true);
      this.dragStartLevel = -1.0F;
    }

    this.tracking = false;
    scheduleSync();
    sendLevel();
  }

  @Override
  public String toString()
  {
    // Debug text with the resolved type and channel.
    return "FixtureControlView: type=" + this.controlType + " m_ind=" + this.channel + ": ";
  }
}
