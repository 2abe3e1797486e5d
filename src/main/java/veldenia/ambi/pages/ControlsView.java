/*
 * Builds the pop-up panel of fixture controls for the current selection of units and keeps each
 * control view as a tree node. setSelection must run first: it stores the selection and the result
 * listener, picks a single primary unit when one can be found and empties the child list. onSetup
 * then inflates one layout per control into the control_controls container, choosing
 * whole-fixture, shared or per-capability controls, and closes the panel when nothing was added.
 * Tree calls such as clear, isExpanded and addChildAt fan out to the children, and a click on the
 * backdrop hides the controls and dismisses the HelpFragment panel created in onViewCreated.
 */
package veldenia.ambi.pages;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.model.ColorSupport;
import veldenia.ambi.model.Fixture;
import veldenia.ambi.model.FixtureControl;
import veldenia.ambi.model.FixtureControlType;
import veldenia.ambi.model.Unit;
import veldenia.ambi.model.UnitState;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A view for controls
 */
public class ControlsView extends PopupFragment implements View.OnClickListener, View.OnTouchListener, TreeNode {
    /**
     * Control views created by addControlsFor; only setSelection empties this list, so the fan-out
     * methods reach every control built since the last selection.
     */
    private final ArrayList<TreeNode> children = new ArrayList<>();

    /**
     * The one unit being controlled: the selection itself when it is a Unit, or the only unit of a
     * non-dynamic selection; null for a non-dynamic selection of any other size.
     */
    private Unit primaryDevice;
    private UnitState selection;

    /**
     * HelpFragment panel shown in onViewCreated; onClick dismisses it once and then drops the
     * reference.
     */
    private HelpFragment controlsPanel;
    /**
     * Listener told true when updateWindowBackground hides the view; may be null.
     */
    private ResultListener bluetoothGateway;

    /**
     * Returns the first unit's fixture only when every unit's fixture has the same id, e.g. units
     * on fixtures 7, 7, 7 give fixture 7 while 7, 7, 9 give null; an empty list or a first unit
     * without a fixture also gives null.
     */
    private Fixture findCommonGroup(List<Unit> selection) {
        Fixture firstFixture = null;
        if (selection.size() > 0) {
            firstFixture = selection.get(0).getFixture();
        }
        if (firstFixture != null) {
            for (Unit unit : selection) {
                if (unit.getFixture().getId() != firstFixture.getId()) {
                    return null;
                }
            }
            return firstFixture;
        }
        return null;
    }

    /**
     * Inflates each layout from controlLayoutsOf, wraps it in a tree node, appends it to viewGroup
     * and records the node in children. Because i is incremented before the switch, the layout at
     * index 2 (the third) becomes a ColorWheel and every other one a FixtureControlView; the
     * inflated views get ids 0, 1, 2 in order.
     */
    private void addControlsFor(ViewGroup viewGroup, FixtureControl control, UnitState selection, boolean splitControls) {
        int[] resources = controlLayoutsOf(control);
        int i = 0;
        for (int layout : resources) {
            LayoutInflater inflater = getCasa().getLayoutInflater();
            ViewGroup overlayLayout = (ViewGroup) inflater.inflate(layout, null);
            overlayLayout.setId(i++);
            TreeNode child = null;
            switch (i) {
                case 3:
                    child = new ColorWheel(overlayLayout, selection, getCasa(), control);
                    break;
                default:
                    child = new FixtureControlView(primaryDevice, control, overlayLayout, selection, splitControls, getCasa());
            }
            viewGroup.addView(overlayLayout);
            // Links this view into the new node before the node is kept.
            child.addChild(this);
            children.add(child);
            // The second child view of every inflated layout starts hidden.
            overlayLayout.getChildAt(1).setVisibility(View.GONE);
        }
    }

    /**
     * Drives the controls through a LevelAnimation over the given units instead of the stored
     * selection, always in split mode.
     */
    private void addSharedControls(ViewGroup viewGroup, FixtureControl control, List<Unit> selection) {
        LevelAnimation animation = new LevelAnimation(this, selection, control);
        addControlsFor(viewGroup, control, animation, true);
    }

    private void addSelectionControls(ViewGroup viewGroup, FixtureControl control, boolean splitControls) {
        addControlsFor(viewGroup, control, selection, splitControls);
    }

    @Override
    public void addChild(TreeNode child) {

    }

    /**
     * Forwards to every child except the one being added, so a node is never handed itself.
     */
    @Override
    public void addChildAt(TreeNode child, float[] at) {
        for (TreeNode t : children) {
            if (t != child) {
                t.addChildAt(child, at);
            }
        }
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CasaLog.info(this + "onCreateView");
        View result = inflater.inflate(R.layout.controls, container, false);

        return result;
    }

    /**
     * A button-like slider with mask 1 on a single primary unit gets only the device_control
     * layout; every other control uses its own layouts.
     */
    private int[] controlLayoutsOf(FixtureControl control) {
        if (primaryDevice != null &&
                control.isButtonLike() &&
                control.getControlType() == FixtureControlType.FixtureControlTypeSlider
                && control.getMask() == 1) {
            return new int[] { R.layout.device_control };
        }
        return control.getLayouts();
    }

    @Override
    void onSetup() {
        ViewGroup viewGroup = (ViewGroup) getView();
        // Without a view there is no container to fill.
        if (viewGroup == null) return;
        viewGroup.setOnClickListener(this);
        // Semi-transparent black backdrop; clicks on it reach onClick and close the panel.
        viewGroup.setBackgroundColor(0x80000000);
        ViewGroup resultLayout = (ViewGroup) viewGroup.findViewById(R.id.control_controls);
        if (getCasa().isTablet()) {
            ScrollView scrollView = (ScrollView) resultLayout.getParent();
            DisplayMetrics metrics = UiUtils.getResources(getCasa()).getDisplayMetrics();
            // On tablets the scroll area is capped at 90 mm of screen width: with xdpi 320 that is
            // 320 × 90 / 25.4 ≈ 1134 pixels, applied only when the screen is wider than that.
            int w = Math.round(metrics.xdpi * 90 / 25.4f);
            if (metrics.widthPixels > w) {
                scrollView.getLayoutParams().width = Math.round(w);
            }
            // 24 density-independent pixels, e.g. 48 pixels at density 2.
            int padding = Math.round(24 * metrics.density);
            resultLayout.setPadding(padding, padding, padding, padding);
        }
        // Starts from an empty container so a repeated setup does not stack old control views.
        resultLayout.removeAllViews();
        // First block: a primary unit whose fixture has more than one control snapshot gets all of
        // them in split mode; otherwise a switchable selection gets shared controls for a common
        // fixture with several controls, or else the dimmer of the first unit that has one.
        if (primaryDevice != null && primaryDevice.getFixture().getControlsSnapshot().size() > 1) {
            for (FixtureControl control : primaryDevice.getFixture().getControlsSnapshot()) {
                addSelectionControls(resultLayout, control, true);
            }
        } else if (selection.isSwitchable()) {
            List<Unit> extra = selection.getUnits();
            Fixture commonGroup = findCommonGroup(extra);
            if (commonGroup != null && commonGroup.getControlsSnapshot().size() > 1) {
                for (FixtureControl control : commonGroup.getControlsSnapshot()) {
                    addSharedControls(resultLayout, control, extra);
                }
            } else {
                for (Unit unit : extra) {
                    FixtureControl brightnessControl = unit.getFixture().getDimmerControl();
                    if (brightnessControl != null) {
                        addSelectionControls(resultLayout, brightnessControl, false);
                        break;
                    }
                }
            }
        }
        // Two-element buffer handed to containsAll.
        int[] range = new int[2];
        // Capability blocks follow in fixed order: temperature, white, vertical, white color
        // balance and color. Each adds the primary unit's control of that kind, or, without a
        // primary unit, the first matching control found among the selected units.
        if (selection.containsAll(range)) {
            if (primaryDevice == null) {
                for (Unit unit : selection.getUnits()) {
                    FixtureControl control = unit.getFixture().getTemperatureControl();
                    if (control != null) {
                        addSelectionControls(resultLayout, control, false);
                        break;
                    }
                }
            } else {
                FixtureControl control = primaryDevice.getFixture().getTemperatureControl();
                addSelectionControls(resultLayout, control, false);
            }
        }
        if (selection.hasSensor()) {
            if (primaryDevice == null) {
                for (Unit unit : selection.getUnits()) {
                    FixtureControl control = unit.getFixture().getWhiteControl();
                    if (control != null) {
                        addSelectionControls(resultLayout, control, false);
                        break;
                    }
                }
            } else {
                FixtureControl control = primaryDevice.getFixture().getWhiteControl();
                addSelectionControls(resultLayout, control, false);
            }
        }
        if (selection.hasAuxLevel()) {
            if (primaryDevice == null) {
                for (Unit unit : selection.getUnits()) {
                    FixtureControl control = unit.getFixture().getVerticalControl();
                    if (control != null) {
                        addSelectionControls(resultLayout, control, false);
                        break;
                    }
                }
            } else {
                FixtureControl control = primaryDevice.getFixture().getVerticalControl();
                addSelectionControls(resultLayout, control, false);
            }
        }
        if (selection.hasEnabled()) {
            if (primaryDevice == null) {
                for (Unit unit : selection.getUnits()) {
                    FixtureControl control = unit.getFixture().getWhiteColorBalanceControl();
                    if (control != null) {
                        addSelectionControls(resultLayout, control, false);
                        break;
                    }
                }
            } else {
                FixtureControl control = primaryDevice.getFixture().getWhiteColorBalanceControl();
                addSelectionControls(resultLayout, control, false);
            }
        }
        if (selection.getStatus() != ColorSupport.ColorSupportNone) {
            if (primaryDevice == null) {
                for (Unit unit : selection.getUnits()) {
                    FixtureControl control = unit.getFixture().getColorControl();
                    if (control != null) {
                        addSelectionControls(resultLayout, control, false);
                        break;
                    }
                }
            } else {
                FixtureControl control = primaryDevice.getFixture().getColorControl();
                addSelectionControls(resultLayout, control, false);
            }
        }
        // Last block: a primary unit adds all its sorted controls in split mode, then its
        // ballast-failure and ambient-temperature controls unsplit; without a primary unit only
        // slider controls of a common fixture are added, as shared controls.
        if (primaryDevice != null) {
            for (FixtureControl control : primaryDevice.getFixture().getSortedControls()) {
                addSelectionControls(resultLayout, control, true);
            }
            for (FixtureControl control : primaryDevice.getFixture().getControls()) {
                switch (control.getControlType()) {
                    case FixtureControlTypeBallastFailureIndicator:
                    case FixtureControlTypeAmbientTemperature:
                        addSelectionControls(resultLayout, control, false);
                        break;
                }
            }
        } else {
            List<Unit> extra = selection.getUnits();
            Fixture unitGroup = findCommonGroup(extra);
            if (unitGroup != null) {
                for (FixtureControl control : unitGroup.getSortedControls()) {
                    if(control.getControlType() == FixtureControlType.FixtureControlTypeSlider){
                        addSharedControls(resultLayout, control, extra);
                    }
                }
            }

        }
        // Nothing to show, so the panel closes itself through the same path as a backdrop click.
        if (resultLayout.getChildCount() == 0) {
            onClick(viewGroup);
        }
    }

    /**
     * Hides by zeroing alpha rather than removing the view, which is what isViewHidden checks. It
     * then reports true to the listener and clears every child.
     */
    public void updateWindowBackground() {
        if (getView() != null) {
            getView().setAlpha(0);
        }
        if (bluetoothGateway != null) {
            bluetoothGateway.onResult(true);
        }

        clear();
    }

    /**
     * True when there is no view or updateWindowBackground has zeroed its alpha.
     */
    public boolean isViewHidden() {
        View view = getView();
        return view == null || view.getAlpha() == 0;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Wraps the inflated view in a HelpFragment shown under the tag Controls, and tags the
        // view with this ControlsView.
        HelpFragment panel = HelpFragment.createWithViews(getCasa(), view, null, null, null);
        panel.show(getCasa().getSupportFragmentManager(), "Controls");
        view.setTag(this);
        controlsPanel = panel;
    }

    /**
     * Must precede onSetup. A dynamic selection that is not a Unit leaves primaryDevice as it was.
     */
    public void setSelection(UnitState selection, ResultListener gateway) {
        this.selection = selection;
        if (selection instanceof Unit) {
            primaryDevice = (Unit) selection;
        } else if (!selection.isDynamic()) {
            List<Unit> units = this.selection.getUnits();
            if (units.size() == 1) {
                primaryDevice = units.get(0);
            } else {
                primaryDevice = null;
            }
        }
        this.children.clear();
        bluetoothGateway = gateway;
    }

    /**
     * Clears each child node; the nodes themselves stay in the list.
     */
    @Override
    public void clear() {

        for (TreeNode node: children) {
            node.clear();
        }
    }

    /**
     * True as soon as any child reports it is expanded.
     */
    @Override
    public boolean isExpanded() {
        for (TreeNode node : children) {
            if (node.isExpanded()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onUnitChanged(Unit unit) {
        Unit primaryDevice = this.primaryDevice;
    }

    /**
     * Hides the controls through the UI, then dismisses the help panel; later clicks skip the
     * panel because the reference is dropped.
     */
    @Override
    public void onClick(View v) {
        CasaLog.info(this + " onClick view=" + v);
        getCasa().getUi().hideControls();
        if (controlsPanel != null) {
            controlsPanel.onClick(null);
            controlsPanel = null;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false so touch events are not consumed here.
        return false;
    }

    @Override
    public String toString() {
        return "ControlsView: a=" + getActivity() + " ";
    }
}
