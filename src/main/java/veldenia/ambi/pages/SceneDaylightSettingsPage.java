/*
 * Popup page that edits a scene's daylight settings. bindScene hands it a RegularScene and
 * prepares the graph axes and curve, and it must run before the view is set up, because onSetup
 * and every update read the scene. onSetup wires the rows, inserts six slider rows built from JSON
 * slider descriptions and calls refreshViews, which shows or hides rows according to the daylight
 * mode. Clicks either change the scene directly or open sensor, fade and graph pages, and
 * updateGraph redraws the curve and writes it back into the scene. onDestroy drops the scene.
 */
package veldenia.ambi.pages;

import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import veldenia.ambi.model.ControlPoint;
import veldenia.ambi.model.DaylightMode;
import veldenia.ambi.model.Graph;
import veldenia.ambi.model.GraphType;
import veldenia.ambi.model.Unit;
import veldenia.ambi.model.FixtureControl;
import veldenia.ambi.model.ValueFormat;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.CurveGraphSeries;

import java.util.List;

import org.json.JSONObject;

public class SceneDaylightSettingsPage extends PopupFragment {

    private GraphView graph;
    /**
     * valueAxis is the graph's x axis (lux, or the pass-through level) and dimAxis its y axis,
     * always 0 to 100; bindScene creates both and configureAxes fills them.
     */
    private ValueFormat valueAxis, dimAxis;
    /**
     * The curve being edited; null means configureAxes builds a default for the current mode on
     * its next run.
     */
    veldenia.ambi.model.Graph curve;
    private TextView modeSubtitle, sensorsSubtitle, fadeSubtitle;
    private TextView modeFooter, toleranceFooter;
    private ToggleButton linkedSensorsToggle, fullDimRangeToggle;

    veldenia.ambi.model.RegularScene scene;
    /**
     * Gets its buttons refreshed on navigation and is also handed to the graph editor.
     */
    private ScenePage resultCallback;


    @Override
    @SuppressLint("SetTextI18n")
    void onSetup()
    {
        final View contentView = getScrollContent();
        // Without a page view nothing is wired up.
        if (contentView == null) return;

        contentView.setBackgroundColor(UiUtils.getResources(getCasa()).getColor(R.color.lightbackground));

        View modeCell = contentView.findViewById(R.id.scene_daylight_mode);
        View sensorsCell = contentView.findViewById(R.id.scene_daylight_sensors);
        View linkedSensorsCell = contentView.findViewById(R.id.scene_daylight_use_linked_sensors);
        View fullRangeCell = contentView.findViewById(R.id.scene_daylight_use_full_dim_range);
        View fadeCell = contentView.findViewById(R.id.scene_daylight_fade);
        graph = contentView.findViewById(R.id.scene_daylight_graph);

        modeSubtitle = contentView.findViewById(R.id.scene_daylight_mode_subtitle);
        modeFooter = contentView.findViewById(R.id.scene_daylight_mode_footer);
        sensorsSubtitle = contentView.findViewById(R.id.scene_daylight_sensors_subtitle);
        toleranceFooter = contentView.findViewById(R.id.scene_daylight_tolerance_footer);
        fadeSubtitle = contentView.findViewById(R.id.scene_daylight_fade_subtitle);

        // These read the scene, so bindScene has to run before setup.
        updateSensorsSubtitle();
        updateFadeSubtitle();

        modeCell.setOnClickListener(this);
        sensorsCell.setOnClickListener(this);

        linkedSensorsCell.setEnabled(true);
        linkedSensorsCell.setOnClickListener(this);
        fullRangeCell.setOnClickListener(this);
        graph.setOnClickListener(this);
        fadeCell.setOnClickListener(this);

        linkedSensorsToggle = contentView.findViewById(R.id.scene_daylight_use_linked_sensors_toggle);
        // The listener is attached before setChecked, so it is notified when the scene's value
        // differs from the toggle's initial state; the toggle mirrors isReadOnly, which onClick
        // flips through setUseLinkedSensors.
        linkedSensorsToggle.setOnCheckedChangeListener(new LinkedSensorsToggleListener(this, linkedSensorsCell));
        linkedSensorsToggle.setChecked(scene.isReadOnly());

        fullDimRangeToggle = contentView.findViewById(R.id.scene_daylight_use_full_dim_range_toggle);
        fullDimRangeToggle.setOnCheckedChangeListener(new ToggleCheckListener2(this, fullRangeCell));
        // Mirrors isLocked, which onClick flips through setEnabled.
        fullDimRangeToggle.setChecked(scene.isLocked());

        // find minLevel footer
        View minLevelFooter = contentView.findViewById(R.id.scene_daylight_minLevel_footer);
        final ViewGroup parentView = (ViewGroup)minLevelFooter.getParent();
        int pos = parentView.indexOfChild(minLevelFooter);
        // The child at the footer's index is the footer only until a slider row has been inserted
        // in front of it; if that child is a ViewGroup, the rows are not added again.
        if ( !(parentView.getChildAt(pos) instanceof ViewGroup) ) {
            // Parallel arrays with one entry per slider: min level, change rate, target lux,
            // tolerance, switch-on lux and switch-off lux; index 2, for example, is a lux slider
            // from 10 to 1500.
            final float[] min = {0, 0.2f, 10, 1, 10, 10};
            final float[] max = {100, 10, 1500, 30, 1500, 1500};
            final int[] names = {R.string.daylight_minLevel, R.string.daylight_changeRate,
                    R.string.daylight_targetLux, R.string.daylight_tolerance,
                    R.string.daylight_switchOnLux, R.string.daylight_switchOffLux};
            final String[] units = {"%", "s", "lux", "%", "lux", "lux"};
            for (int i = 0; i < 6; i++) {
                FixtureControl control;
                JSONObject fakeJson;
                try {
                    // A JSON slider description lets FixtureControl.fromJson build the same kind of control
                    // that fixtures use.
                    fakeJson = new JSONObject(
                            "{\"type\":\"slider\", " +
                            "\"name\":\"" + UiUtils.getString(getCasa(), names[i]) + "\"," +
                            "\"unit\":\"" + units[i] + "\"," +
                            "\"minf\":" + min[i] + "," +            // min value
                            "\"maxf\":" + max[i] + "}"); // max value
                } catch (Exception e) {
                    CasaLog.error("fake " + e, e);
                    // Any exception stops the loop, so this row and all later rows are left out.
                    break;
                }
                // For i = 0 the parsed JSON is a slider with unit "%", minf 0.0 and maxf 100.0,
                // because string concatenation prints the floats that way.
                control = FixtureControl.fromJson(getCasa(), fakeJson);
                LayoutInflater inflater = getCasa().getLayoutInflater();
                // Only the first of the control's layouts is used, inflated without a parent
                // because it is added by hand below.
                View v = inflater.inflate(control.getLayouts()[0], null);
                v.setBackgroundColor(UiUtils.getResources(getCasa()).getColor(R.color.white));
                // Each slider gets its own listener holding the row index i and the shared min and
                // max arrays.
                FixtureControlView slider = new FixtureControlView(null, control, v, new DaylightSliderListener(this, i, min, max), false, getCasa());
                // Rows 2, 4 and 5 are lux values and are shown without decimals.
                if ( i == 2 || i == 4 || i == 5) slider.setValueFormat("%.0f");
                // addView at pos puts the row in front of the view currently at pos.
                parentView.addView(v, pos);
                // After rows 0 to 3 the index skips the new row and the two existing views after
                // it: with the footer at 10, row 0 goes to 10 and row 1 to 13, below the footer
                // and the view after it. Rows 4 and 5 end up next to each other, and refreshViews
                // relies on this order.
                pos += i >= 4 ? 1 : 3;
            }
        }

        refreshViews();
    }

    private View getScrollContent()
    {
        // The root view is cast to a ScrollView whose first child holds all rows.
        ScrollView scrollView = (ScrollView) getView();
        if (scrollView == null) return null;
        return scrollView.getChildAt(0);
    }

    final void updateSensorsSubtitle()
    {
        sensorsSubtitle.setText(getSensorNamesText());
    }

    private String getSensorNamesText()
    {
        // Joins the fixture names with commas, for example "Hall, Desk"; with no fixtures the
        // result is an empty string.
        StringBuilder sensors = new StringBuilder();
        boolean first = true;
        for (Unit unit : scene.getFixtures()) {
            if (first) first = false;
            else sensors.append(", ");
            sensors.append(unit.name());
        }
        return sensors.toString();
    }

    private void showModeMenu(final View anchor)
    {
        // onClick recognises the chosen item by comparing the clicked view's id with these string
        // ids; the items are listed as mode3, mode1, mode2, mode4, mode0.
        ActionMenuFragment menu = ActionMenuFragment.newInstance(getCasa());
        menu.addItem(R.string.daylight_mode3, this);
        menu.addItem(R.string.daylight_mode1, this);
        menu.addItem(R.string.daylight_mode2, this);
        menu.addItem(R.string.daylight_mode4, this);
        menu.addItem(R.string.daylight_mode0, this);
        menu.showMenu(this, "ChangeDaylightMode", anchor);
    }

    private String getModeTitleText(DaylightMode mode)
    {
        int resId;
        // DaylightModeNone and any mode not listed fall to mode0, the same mapping onClick uses in
        // reverse.
        switch (mode) {
            case DaylightModeBasic: resId = R.string.daylight_mode3; break;
            case DaylightModePassThrough: resId = R.string.daylight_mode4; break;
            case DaylightModeOpenLoop: resId = R.string.daylight_mode1; break;
            case DaylightModeClosedLoop: resId = R.string.daylight_mode2; break;
            default: resId = R.string.daylight_mode0; break;
        }
        return UiUtils.getString(getCasa(), resId);
    }

    public void bindScene(veldenia.ambi.model.RegularScene scene, ScenePage response)
    {
        this.scene = scene;
        // Values are clamped before the axes and curve are derived from the scene.
        this.scene.clampValues();
        this.resultCallback = response;
        this.valueAxis = new ValueFormat();
        this.dimAxis = new ValueFormat();
        // May be null; configureAxes then builds a default curve for the mode.
        this.curve = this.scene.getUnitGroup();

        configureAxes();
    }

    private void clearScene()
    {
        this.scene = null;
    }

    private String getModeFooterText(DaylightMode mode)
    {
        int resId;
        switch (mode) {
            case DaylightModeOpenLoop: resId = R.string.daylight_mode1_footer; break;
            case DaylightModeClosedLoop: resId = R.string.daylight_mode2_footer; break;
            case DaylightModeBasic: resId = R.string.daylight_mode3_footer; break;
            case DaylightModePassThrough: resId = R.string.daylight_mode4_footer; break;
            default: resId = R.string.daylight_mode0_footer; break;
        }
        return UiUtils.getString(getCasa(), resId);
    }

    private String getToleranceFooterText(DaylightMode mode)
    {
        int resId;
        // Open loop and pass-through share one tolerance footer; every other mode, None included,
        // gets the other.
        switch (mode) {
            case DaylightModePassThrough:
            case DaylightModeOpenLoop:
                resId = R.string.daylight_tolerance0_footer;
                break;
            default: resId = R.string.daylight_tolerance1_footer;
        }

        return UiUtils.getString(getCasa(), resId);
    }

    final void updateFadeSubtitle()
    {
        fadeSubtitle.setText(UiUtils.formatDuration(scene.getDurationMs(), ""));
    }

    final void updateGraph()
    {
        // Refreshes the axis bounds and, when curve is null, builds the default curve before
        // drawing.
        configureAxes();

        graph.removeAllSeries();

        com.jjoe64.graphview.Viewport vp = graph.getViewport();
        // Manual bounds pin the view to the axes rather than to the data, so the full 0 to 100 dim
        // range is always shown.
        vp.setXAxisBoundsManual(true);
        vp.setYAxisBoundsManual(true);
        vp.setMinY(dimAxis.minValue);
        vp.setMaxY(dimAxis.maxValue);
        vp.setMinX(valueAxis.minValue);
        vp.setMaxX(valueAxis.maxValue);

        List cpx = curve.getPoints();
        if (cpx.size() > 0) {
            // final point beyond the limits
            PointF last = curve.lastPoint();
            // When the last point's x differs from the axis maximum, a point one unit past the
            // maximum with the same y is appended so the line reaches the right edge: a maximum of
            // 1500 and a last point of (1200, 20) add (1501, 20). An empty curve gets no such
            // point.
            if (last.x != valueAxis.maxValue) {
                cpx.add(new ControlPoint(valueAxis.maxValue + 1f, last.y));
            }
        }
        com.jjoe64.graphview.GridLabelRenderer gridLabels = graph.getGridLabelRenderer();
        // Label counts come from precision, so 11 vertical labels over 0 to 100 give one every 10;
        // the labels themselves are hidden below.
        gridLabels.setNumVerticalLabels(dimAxis.precision);
        gridLabels.setNumHorizontalLabels(valueAxis.precision);
        gridLabels.setHumanRounding(false);
        gridLabels.setVerticalLabelsVisible(false);
        gridLabels.setHorizontalLabelsVisible(false);

        CurveGraphSeries series = new CurveGraphSeries<>((DataPointInterface[]) cpx.toArray(new ControlPoint[0]));

        DisplayMetrics dm = UiUtils.getResources(getCasa()).getDisplayMetrics();
        gridLabels.setTextSize(Math.round(16f * dm.density));
        int thickness = Math.round(2f * dm.density);
        series.setThickness(thickness);
        series.setDataPointsRadius(2f * thickness);
        series.setDrawDataPoints(true);
        series.setColor(UiUtils.getResources(getCasa()).getColor(R.color.secondaryhighlight));
        series.setGraphType(curve.getType());
        graph.addSeries(series);

        // The curve is written back into the scene after each redraw.
        scene.setGraph(curve);
    }

    /**
     * Returns the highest getLuxLevel among the fixtures, or 1500 when none is above 0. It is
     * raised to the rounded x of the last curve point if that point lies beyond. For example,
     * fixtures at 800 and 1200 with a last x of 1350.4 give 1350.
     */
    private int getMaxGraphValue()
    {
        int devicesMax = 0;
        for (Unit u : scene.getFixtures()) {
            if (u.getFixture().getLuxLevel() > devicesMax) {
                devicesMax = u.getFixture().getLuxLevel();
            }
        }
        if (devicesMax == 0) devicesMax = 1500;

        PointF last = scene.getUnitGroup() != null ? scene.getUnitGroup().lastPoint() : null;
        if (last != null && last.x > devicesMax) {
            devicesMax = Math.round(last.x);
        }

        return devicesMax != 0 ? devicesMax : 1500;
    }

    private void configureAxes()
    {
        valueAxis.minValue = 0;

        // Pass-through uses a 0 to 100% x axis with 11 labels; other modes use a lux axis up to
        // getMaxGraphValue with 6 labels, for example 0, 300, ..., 1500.
        if (scene.getOwner() == DaylightMode.DaylightModePassThrough) {
            valueAxis.name = UiUtils.getString(getCasa(), R.string.graph_passthroughLevel);
            valueAxis.pattern = "%.0f%%";
            valueAxis.maxValue = 100;
            valueAxis.precision = 11;

        } else {
            valueAxis.name = UiUtils.getString(getCasa(), R.string.graph_luxLevel);
            valueAxis.pattern = "%.0f lux";
            valueAxis.maxValue = getMaxGraphValue();
            valueAxis.precision = 6;
        }

        dimAxis.name = UiUtils.getString(getCasa(), R.string.graph_dimLevel);
        dimAxis.pattern = "%.1f %%";
        dimAxis.minValue = 0f;
        dimAxis.maxValue = 100f;
        dimAxis.precision = 11;

        // A default curve is built only when none exists, and it reads valueAxis.maxValue, so the
        // axes must be set first; modes other than pass-through and open loop get an empty curve.
        if (curve == null) {
            curve = new Graph();

            if (scene.getOwner() == DaylightMode.DaylightModePassThrough) {
                // add pass through y=x
                curve.addPoint(new ControlPoint(0, 0));
                curve.addPoint(new ControlPoint(100, 100));
            } else if (scene.getOwner() == DaylightMode.DaylightModeOpenLoop) {
                // Add initial ramp
                curve.addPoint(new ControlPoint(0, 100));
                // The open-loop ramp runs from full dim at 0 lux down to 0 at the axis maximum,
                // for example (0, 100) to (1500, 0).
                curve.addPoint(new ControlPoint(valueAxis.maxValue, 0));
            }
        }
    }

    private void refreshViews()
    {
        modeSubtitle.setText(getModeTitleText(scene.getOwner()));
        modeFooter.setText(getModeFooterText(scene.getOwner()));
        toleranceFooter.setText(getToleranceFooterText(scene.getOwner()));

        // Works on the rows' shared parent and starts one child before the sensors cell.
        ViewGroup parentView = (ViewGroup)sensorsSubtitle.getParent().getParent();
        int pos = parentView.indexOfChild((View)sensorsSubtitle.getParent()) - 1;

        // With mode None every visited row is hidden; the last child is never visited by the loop.
        boolean disabled = scene.getOwner() == DaylightMode.DaylightModeNone;
        int visibility = disabled ? View.GONE : View.VISIBLE;

        int offset = 0;
        for (int i = pos; i < parentView.getChildCount() - 1; i++) {
            View view = parentView.getChildAt(i);
            if (view.getId() == R.id.scene_daylight_use_full_dim_range_footer) {
                // offset becomes the index just after the full-dim-range footer; rows up to that
                // point follow only the None check.
                offset = i + 1;
            }
            // Hidden ranges relative to offset: open loop and pass-through hide 0 to 2, then 6 to
            // 8 (steps) or 6 to 11 (other curves), then 12 to 16; closed loop hides 12 onward;
            // basic hides 3 to 11 and 17 onward. Open loop with steps and an offset of 20 hides 20
            // to 22, 26 to 28 and 32 to 36. configureAxes has set curve by the time these modes
            // reach this line.
            if (!disabled && offset > 0)
            {
                // check which views need to be hidden, assuming this strict layout order
                if ( (scene.getOwner() == DaylightMode.DaylightModeOpenLoop ||
                        scene.getOwner() == DaylightMode.DaylightModePassThrough) &&( i >= offset && i < offset + 3
                        || i >= offset + 6 && i < offset + (curve.getType() == GraphType.GraphTypeSteps ? 9 : 12)
                        || i >= offset + 12 && i < offset + 17)
                        || (scene.getOwner() == DaylightMode.DaylightModeClosedLoop && i >= offset + 12)
                        || (scene.getOwner() == DaylightMode.DaylightModeBasic && (i >= offset + 3 && i < offset + 12 || i >= offset + 17))

                        )
                            visibility = View.GONE;
                else
                    visibility = View.VISIBLE;
            }
            // Only views whose visibility differs are changed.
            if (view.getVisibility() != visibility) view.setVisibility(visibility);
        }
    }

    @Override
    public boolean updateNavigation(boolean value)
    {
        // When the base class reports a change, the result page's buttons and the graph are
        // refreshed; this override always returns false.
        if (super.updateNavigation(value)) {
            resultCallback.updateButtons(getActionBarHelper());
            updateGraph();
        }
        return false;
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CasaLog.info(this + "onCreateView ");
        // The view is not attached here; the container adds it.
        return inflater.inflate(R.layout.scene_daylight_settings_page, container, false);
    }

    @Override public String toString() { return "SceneDaylightSettingsPage: "; }

    /**
     * On phones the page is detached while the graph, sensor or fade page it opens is shown, and
     * keeps editing the same scene when it comes back.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this, bindScene must run again before the page is set up anew.
        clearScene();
    }

    @Override
    public void onClick(View v)
    {
        // A row tap flips the flag in the scene and then syncs the toggle from the scene's value.
        if (v.getId() == R.id.scene_daylight_use_linked_sensors) {
            scene.setUseLinkedSensors(!scene.isReadOnly());
            linkedSensorsToggle.setChecked(scene.isReadOnly());
            return;
        }

        if (v.getId() == R.id.scene_daylight_use_full_dim_range) {
            scene.setEnabled(!scene.isLocked());
            fullDimRangeToggle.setChecked(scene.isLocked());
            return;
        }

        // Mode menu items arrive here with their string id as the view id.
        if (v.getId() == R.string.daylight_mode1 || v.getId() == R.string.daylight_mode2 ||
                v.getId() == R.string.daylight_mode0|| v.getId() == R.string.daylight_mode3 ||
                v.getId() == R.string.daylight_mode4
                ) {
            DaylightMode mode;
            switch (v.getId()) {
                case R.string.daylight_mode1: mode = DaylightMode.DaylightModeOpenLoop; break;
                case R.string.daylight_mode2: mode = DaylightMode.DaylightModeClosedLoop; break;
                case R.string.daylight_mode3: mode = DaylightMode.DaylightModeBasic; break;
                case R.string.daylight_mode4: mode = DaylightMode.DaylightModePassThrough; break;
                case R.string.daylight_mode0:
                default: mode = DaylightMode.DaylightModeNone; break;
            }
            DaylightMode old = scene.getOwner();
            scene.setMode(mode);
            // A changed mode drops the curve, so configureAxes builds the default for the new
            // mode; choosing the same mode again keeps the edited curve.
            if (old != mode) {
                curve = null;
            }
            // Only open loop and pass-through get a default curve, so only they redraw here;
            // refreshViews then applies the new mode's row visibility.
            if (scene.getOwner() == DaylightMode.DaylightModeOpenLoop || scene.getOwner() == DaylightMode.DaylightModePassThrough) updateGraph();
            refreshViews();
            return;
        }

        if (v.getId() == R.id.scene_daylight_mode)
        {
            showModeMenu(v);
            return;
        }

        if (v.getId() == R.id.scene_daylight_graph) {
            openGraphEditor();
            return;
        }

        if (v.getId() == R.id.scene_daylight_sensors) {
            SensorListPage page = (SensorListPage)PopupFragment.create(getCasa(), SensorListPage.class.getName(), getParentPopup(), null, null);
            // The sensor list gets the scene's fixtures and mode and reports back through
            // DeviceListCallback.
            page.configure(scene.getFixtures(), 16, new DeviceListCallback(this), scene.getOwner());
            getCasa().getUi().showFragment(page, "SensorListPage", true, true);
            return;
        }

        if (v.getId() == R.id.scene_daylight_fade) {
            IntervalPickerPage page = (IntervalPickerPage)getCasa().getUi().showPage("IntervalPickerPage", IntervalPickerPage.class, true, true, getParentPopup(), null, null);

            // The picker opens with the scene's current duration and reports the chosen value
            // through SliderValueListener2.
            page.configure(IntervalPickerPage.IntervalType.IntervalTypeMinuteSecond, UiUtils.getString(getCasa(), R.string.daylight_fadeTime), 1,
                    239, scene.getDurationMs(), false, null, new SliderValueListener2(this));
            return;
        }
    }

    private void openGraphEditor()
    {
        CasaLog.info(this + " openGraphEditor");
        // The lux maximum is recomputed so the editor sees the current fixtures and last point;
        // pass-through keeps its fixed 100.
        if (scene.getOwner() != DaylightMode.DaylightModePassThrough) valueAxis.maxValue = getMaxGraphValue();
        GraphPage page = (GraphPage)create(getCasa(), GraphPage.class.getName(), this, new View(getCasa()), createRect(800, 600));
        // The editor receives the curve and both axes, and GraphEditCallback2 receives the result.
        page.setData(scene.name(), curve, valueAxis, dimAxis, new GraphEditCallback2(this), resultCallback, false);
        getCasa().getUi().showFragment(page, "GraphPage", true, true);
    }

}
