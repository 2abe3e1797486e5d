/*
 * Binds one grid cell of a lighting page to a model Cell, which may be a single unit, a group, a
 * network root, the all-units entry or the nearby-units entry, and keeps the cell's widgets in
 * step with the model. setNode(...) is the entry point: it looks up child widgets inside a
 * possibly recycled root view, decides whether anything changed, and if so unbinds, subscribes to
 * domain events and calls refresh(), which picks the group or unit layout and builds any nested
 * group grid. Domain callbacks such as onUnitStateChanged or onSceneChanged funnel into
 * refreshAfterChange() and updateView(), which draw levels, dots, status text and fading. Touches
 * go through onTouch into a GestureDetector whose callbacks select cells, open dimmer sheets and
 * pages or start dragging, while onDrag regroups and reorders cells. release() and unbind() cancel
 * the event subscription and drop widget references.
 */
package veldenia.ambi.pages;

import android.animation.FloatEvaluator;
import android.animation.IntEvaluator;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import veldenia.ambi.core.view.roundedimage.RoundedImageView;
import veldenia.ambi.connection.GatewayInfo;
import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.gateway.bluetooth.UpdateProcess;
import veldenia.ambi.model.AccessRole;
import veldenia.ambi.model.BallastFailureControl.BallastFailureStatus;
import veldenia.ambi.model.DeviceVariants.Variant;
import veldenia.ambi.model.Cell;
import veldenia.ambi.model.CellType;
import veldenia.ambi.model.ControlPriority;
import veldenia.ambi.model.EventType;
import veldenia.ambi.model.FirmwareGrade;
import veldenia.ambi.model.FirmwareProtocol;
import veldenia.ambi.model.FixedMemberScene;
import veldenia.ambi.model.Fixture;
import veldenia.ambi.model.FixtureControl;
import veldenia.ambi.model.FixtureControlType;
import veldenia.ambi.model.KeyStore;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.ControlImage;
import veldenia.ambi.model.Scene2;
import veldenia.ambi.model.Site;
import veldenia.ambi.model.TemperatureStatus;
import veldenia.ambi.model.Unit;
import veldenia.ambi.model.UnitState;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.util.ArrayList;
import java.util.List;

public class UnitView extends NullModelListener implements View.OnTouchListener, View.OnClickListener, View.OnLongClickListener,
    View.OnDragListener, UnitViewHost
{
    /**
     * Count bubble inside the unit cell; used for nearby and root cells, written by
     * updateNearCount and watched by a BubbleLayoutListener that refresh attaches.
     */
    TextView nearCountLabel;
    /**
     * Set when the delete button is shown inside a page or the automation icon is made visible;
     * reset by setNode and read through isWasShown().
     */
    private boolean m_wasShown;
    private UnitViewMode m_viewMode;
    /**
     * True for every cell type except CellTypeUnit; selects the node branch in refresh,
     * updateIcon, updateView, setViewMode and setSelected.
     */
    private boolean m_isNodeView = false;
    /**
     * Unit of a CellTypeUnit cell; setNode leaves it null for node cells.
     */
    Unit m_unit;
    private boolean m_selected;
    /**
     * Gate for onScroll: only while true can a drag open a slider or start moving the cell;
     * updateView and setViewMode set it per mode and online state.
     */
    private boolean m_interactive;
    /**
     * False while a slider sheet or a drag is active; onClick, onLongClick, onUnitChanged and
     * refreshAfterChange do nothing while it is false.
     */
    private boolean m_touchEnabled;
    private final Casa m_activity;
    CellType m_cellType;
    private Cell m_node;
    ImageView m_iconView;
    ViewGroup m_rootView;
    ViewGroup m_groupCell;
    private ViewGroup m_unitCell;
    private TextView m_nameLabel;
    private ProgressBar m_levelBar;
    /**
     * Animates the level bar's progress property; recreated on each setNode for the current bar
     * and retargeted in animateLevels.
     */
    private ObjectAnimator m_progressAnimator;
    private LinearLayout m_dotsLayout;
    private View m_verticalBar;
    private View m_verticalPin;
    private View m_verticalContainer;
    /**
     * Animates the vertical pin's Y property; recreated on each setNode and retargeted in
     * animateLevels.
     */
    private ObjectAnimator m_pinAnimator;
    private LinearLayout m_activationHolder;
    private TextView m_activationLabel;
    private ImageView m_automationIcon;
    private ProgressBar m_activityBar;
    private ImageButton m_deleteButton;
    /**
     * Receives unitSelected/unitDeselected calls from setSelected; part of the change check in
     * setNode.
     */
    private DeviceChangeListener m_deviceChangeListener;
    private GestureDetector m_gestureDetector;
    /**
     * True from ACTION_DOWN until a tap, scroll, up or cancel; onLongClick and onLongPress act
     * only while it is still set.
     */
    private boolean m_longPress;
    /**
     * Set by onSingleTapUp and cleared by onSingleTapConfirmed just before it calls onClick;
     * onClick ignores calls while it is set, so a tap is delivered once, after confirmation.
     */
    private boolean m_single;
    /**
     * Set by onDoubleTap; the next onClick then does nothing and clears it, so the click that
     * follows a double tap is swallowed.
     */
    private boolean m_doubleTapped;
    /**
     * Set on ACTION_DOWN to whether the group page is visible; the first scroll of that gesture is
     * then passed to the superclass instead of opening a slider.
     */
    private boolean m_firstScroll = true;
    /**
     * Dimmer sheet obtained in onScroll; non-null while a drag gesture controls a level, and
     * cleared when the sheet closes.
     */
    private DimmerView m_slider;
    private Scene2 m_scene;
    /**
     * Units this cell stands for: the single unit, a group's collected units, the scene members or
     * all network units. setNode compares it with the previous list to decide on a child update,
     * and onUnitStateChanged uses it for node cells.
     */
    private List<Unit> m_units;
    /**
     * Cache filled by collectUnits; getSelectionTarget(false) reuses it while a slider is being
     * dragged.
     */
    private List<Unit> m_selectedUnits;
    /**
     * Grid holding this cell; its tag holds the Cell being dragged from startDragging until the
     * drag ends.
     */
    private GridView m_parentGrid;
    /**
     * Nested grid of a group cell; its adapter's UnitView list holds the child cells.
     */
    GridView m_groupGrid;
    UnitGridPage m_parentPage;
    /**
     * Page opened for this group by openGroupPage; while non-null, release() does nothing.
     */
    private UnitGridPage m_groupPage;
    /**
     * Reusable FixedMemberScene returned by getSelectionTarget for selected or scene-filtered node
     * cells; its unit list is replaced on each such call.
     */
    private final FixedMemberScene m_cacheState;
    private final SceneFilter m_sceneFilter;
    /**
     * Parent view groups of the delete button and automation icon, each added at most once;
     * exposed by getChildsCells and cleared on rebind and release.
     */
    private final List<ViewGroup> m_currentChild;
    /**
     * Suppresses onScroll while set; set through setScrollLocked.
     */
    private boolean m_scrollLock;
    /**
     * Marks that the nested group grid must be repopulated; set when node, grid, child list, view
     * mode or a widget lookup changes, and cleared at the end of refresh.
     */
    private boolean m_needsChildsUpdate;
    /**
     * True when the scene filter rejects this unit cell; setupTouchListeners then attaches no
     * listeners and updateView fades the cell to 0.07 alpha outside normal mode.
     */
    private boolean m_restricted;
    /**
     * Last text put into nearCountLabel; an empty string means no count is shown.
     */
    private String m_nearCount;
    /**
     * Child cells handed in by setChildViews; refresh passes them to the group adapter once and
     * then clears this field.
     */
    private List<UnitView> m_childViews;
    /**
     * Set on ACTION_DROP so that ACTION_DRAG_ENDED knows the drop landed here and clears the
     * parent grid's drag tag.
     */
    private boolean m_compareVal;
    /**
     * Scene-filtered units of a group in SelectMultiple mode from the last bind, compared in
     * setNode to detect a change.
     */
    private List<Unit> m_lastSelected;
    /**
     * Layout listener on m_bubbleLabel; kept together with the label so refresh can remove it
     * before rebinding.
     */
    private View.OnLayoutChangeListener m_bubbleListener;
    private View m_bubbleLabel;
    /**
     * Layout listener on m_rootLayoutView; kept so setupTouchListeners can remove it from the
     * previous root before adding a new one.
     */
    private View.OnLayoutChangeListener m_rootLayoutListener;
    private View m_rootLayoutView;

    /**
     * Stores only fixed collaborators; node, widgets and mode arrive later through setNode, so
     * most fields stay null until the first bind.
     */
    public UnitView(final GridView parentGrid, final UnitGridPage parent, final Casa activity, final SceneFilter filter)
    {
        m_activity = activity;
        m_parentGrid = parentGrid;
        m_parentPage = parent;
        m_cacheState = new FixedMemberScene();
        m_sceneFilter = filter;
        m_wasShown = false;
        m_currentChild = new ArrayList<ViewGroup>();
    }
    
    /**
     * Rebuilds the cell for the current node: switches between group and unit layouts, sizes and
     * attaches the nested grid, sets the label, icon, count bubble and control dots, then installs
     * touch listeners and the delete button. setNode calls it after unbind() and
     * subscribeEvents().
     */
    private void refresh()
    {
        if (m_cellType == CellType.CellTypeGroup)
        {
            m_unitCell.setVisibility(View.GONE);
            m_groupCell.setVisibility(View.VISIBLE);

            // The group layout's first child is the square cell that holds the nested grid.
            final ViewGroup groupCell = (ViewGroup)m_groupCell.getChildAt(0);
            
            // Reuses m_groupGrid while it is still inside groupCell; a fresh lookup also sets
            // m_needsChildsUpdate.
            final GridView groupGrid = findChildView(groupCell, R.id.group_grid, m_groupGrid);
            
            // Under this vendor flag and outside a popup the group cell is a square of 130 or 118
            // dp; at density 2.0 the 130 dp case gives 260 px.
            if (getCasa().getUi().isOcchioVendor() && m_parentPage.getParentPopup() == null)
            {
                final int size = Math.round(UiUtils.getResources(getCasa()).getDisplayMetrics().density
                    * (getCasa().getUi().isActivityReady() && !getCasa().getUi().isOcchio() ? 130 : 118));
                groupCell.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
                
                // Child columns are 22 dp wide and the grid is padded 22 dp left and right and 14
                // dp top and bottom; at density 2.0 that is 44 px and 28 px.
                groupGrid.setColumnWidth(Math.round(UiUtils.getResources(getCasa()).getDisplayMetrics().density * 22f));
                
                final int width = Math.round(UiUtils.getResources(getCasa()).getDisplayMetrics().density * 22f);
                final int height = Math.round(UiUtils.getResources(getCasa()).getDisplayMetrics().density * 14f);
                groupGrid.setPadding(width, height, width, height);
            }                
            else 
                if (getCasa().getUi().isActivityReady() && !getCasa().getUi().isOcchio())
            { 
                // Otherwise, when the activity is ready and the other vendor flag is off, the
                // group cell is a 98 dp square.
                final int d = Math.round(UiUtils.getResources(getCasa()).getDisplayMetrics().density * 98f);
                final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(d, d);
                groupCell.setLayoutParams(lp);
            }

            // Same grid with an adapter: its views are replaced only when an update is flagged,
            // and the adapter list stays empty if no child views were handed in.
            if (m_groupGrid != null && m_groupGrid == groupGrid && m_groupGrid.getAdapter() != null)
            {
                if (m_needsChildsUpdate)
                {
                    final UnitGridAdapter adapter = (UnitGridAdapter)m_groupGrid.getAdapter();
                    // The adapter is invalidated before its list is cleared and refilled, and the
                    // grid views are rebuilt afterwards.
                    adapter.notifyDataSetInvalidated();
                    final List<UnitView> unitViews = adapter.getUnitViews();
                    unitViews.clear();
                    if (m_childViews != null)
                    {
                        unitViews.addAll(m_childViews);
                    }
                    m_groupGrid.invalidateViews();
                }
            }
            else
            {
                // A new grid gets a fresh adapter from UnitGridPage.createAdapter seeded with the
                // pending child views; the old grid's adapter is only paused, not released.
                detachAdapter(false);
                m_groupGrid = groupGrid;
                m_groupGrid.setVisibility(View.VISIBLE);
                m_groupGrid.setAdapter(UnitGridPage.createAdapter(this));
                if (m_childViews != null)
                {
                    final UnitGridAdapter gridAdapter = (UnitGridAdapter)m_groupGrid.getAdapter();
                    gridAdapter.getUnitViews().addAll(m_childViews);
                }
                // Transparent selector
                final GradientDrawable shapedrawable = new GradientDrawable();
                shapedrawable.setShape(GradientDrawable.RECTANGLE);
                shapedrawable.setColor(Color.TRANSPARENT);
                // A transparent selector removes the grid's default highlight on pressed children.
                m_groupGrid.setSelector(shapedrawable);
                m_groupGrid.setVerticalScrollBarEnabled(false);
                if (getCasa().getUi().isActivityReady())
                {
                    // The layout listener is added only when the activity is ready.
                    m_groupGrid.addOnLayoutChangeListener(new GridLayoutListener(this));
                }
            }
            // The tag maps the nested grid back to this view.
            m_groupGrid.setTag(this);
        }
        else
        {
            m_groupCell.setVisibility(View.GONE);
            m_unitCell.setVisibility(View.VISIBLE);
            // Unit cells keep no nested grid, so any previous one is paused and detached.
            detachAdapter(false);
        }
        
        // Pending child views are handed over once; a later refresh without setChildViews finds
        // none.
        m_childViews = null;
        m_needsChildsUpdate = false;

        updateIcon();
        
        // Node cells get a label from their type; unit cells use the unit's name.
        if (m_isNodeView)
        {
            if (m_cellType == CellType.CellTypeAllUnits)
            {
                if (m_scene != null)
                    m_nameLabel.setText(R.string.lamps_sceneLamps);
                else
                    m_nameLabel.setText(R.string.lamps_allLamps);
            }
            else
            if (m_cellType == CellType.CellTypeNearbyUnits)
            {
                m_nameLabel.setText(R.string.lamps_nearbyLamps);                
            }
            else
                if (m_cellType == CellType.CellTypeGroup)
            {
                m_nameLabel.setText(m_node.name());                
            }
            else
                if (m_cellType == CellType.CellTypeRoot)
            {
                m_nameLabel.setText(m_node.getNetwork().name());
            }
        }
        else
        {
            m_nameLabel.setText(m_unit.name());
        }

        m_nameLabel.setBackgroundColor(Color.TRANSPARENT);

        // Cells inside a group get the group label color; other parents leave the current text
        // color unchanged.
        if (m_node.getParent().getCellType() == CellType.CellTypeGroup)
        {
            m_nameLabel.setTextColor(UiUtils.getResources(getCasa()).getColor(R.color.grouplabelcolor));
        }

        // The automation icon is tinted with the item or group label color depending on the
        // parent's type.
        UiUtils.setTintedIcon(getCasa(), m_automationIcon, R.drawable.icon_automation,
                              m_node.getParent().getCellType() != CellType.CellTypeGroup? R.color.itemlabelcolor: R.color.grouplabelcolor);

        if (getCasa().getUi().isSpecialVendor())
        {
            UiUtils.applyFlatStyle(m_automationIcon);
        }

        // The count bubble belongs only to nearby and root cells.
        nearCountLabel.setVisibility(m_cellType == CellType.CellTypeNearbyUnits || m_cellType == CellType.CellTypeRoot? View.VISIBLE: View.GONE);

        // The bubble listener is removed from the previous label first, so a recycled label never
        // carries two listeners.
        if (m_bubbleListener != null)
        {
            m_bubbleLabel.removeOnLayoutChangeListener(m_bubbleListener);
            m_bubbleListener = null;
            m_bubbleLabel = null;
        }

        if (m_cellType == CellType.CellTypeNearbyUnits || m_cellType == CellType.CellTypeRoot)
        {
            final int color = (m_cellType == CellType.CellTypeRoot) ? R.color.white:R.color.nearbybuttoncountcolor;
            nearCountLabel.setTextColor(UiUtils.getResources(getCasa()).getColor(color));
            // The bubble is at least 22 dp square; the 4 px padding is in raw pixels, not dp.
            final int size = Math.round(UiUtils.getResources(getCasa()).getDisplayMetrics().density * 22f);
            nearCountLabel.setMinimumWidth(size);
            nearCountLabel.setMinimumHeight(size);
            nearCountLabel.setPadding(4, 4, 4, 4);
            m_bubbleLabel = nearCountLabel;
            m_bubbleListener = new BubbleLayoutListener(this);
            nearCountLabel.addOnLayoutChangeListener(m_bubbleListener);
        }

        // One dot per fixture control for unit cells.
        if (m_unit != null)
        {
            m_dotsLayout.removeAllViews();
            final float h = UiUtils.getResources(getCasa()).getDimension(R.dimen.dotheight);
            // Without a parent page the dots are a third of the dimension; a 12 px dotheight gives
            // 4 px dots.
            final int height = Math.round(m_parentPage == null? h / 3: h);
            int cnt = 0;

            final List<FixtureControl> controls = m_unit.getFixture().getControls();
            for (final FixtureControl control : controls)
            {
                final View v = createDotView(control, height);
                m_dotsLayout.addView(v, height, height);
                cnt++;
                // Every dot except the last gets an end margin equal to its size, so dots are
                // spaced one diameter apart; three controls give margins on the first two.
                if (cnt < controls.size())
                {
                    final ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(height, height);
                    lp.setMarginEnd(height);
                    final LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(lp);
                    v.setLayoutParams(lp2);
                }
            }
            // Dots replace the level bar only when there is at least one control and the unit has
            // no level control.
            if (m_dotsLayout.getChildCount() > 0 && !m_unit.hasLevelControl())
            {
                m_dotsLayout.setVisibility(View.VISIBLE);
                m_levelBar.setVisibility(View.GONE);
            }
            else
            {
                m_dotsLayout.setVisibility(View.GONE);
            }
        }
        // Automation icon and spinner start hidden; updateView shows them when the state calls for
        // it.
        setAutomationVisibility(View.GONE, 0);
        m_activityBar.setVisibility(View.GONE);

        setupTouchListeners();

        updateDeleteButton();
    }
    
    /**
     * Return true if editing of this unit is allowed to user.
     */
    private boolean canEditUnit()        
    {   
        // Groups are editable whatever their contents; a unit is editable only when its device
        // reports synchronized.
        if ((m_unit != null && m_unit.getDevice() != null && m_unit.getDevice().isSynchronized()) ||
            m_cellType == CellType.CellTypeGroup)
        {
            return true;
        }

        return false;   
    }    
    
    /**
     * Shows an alert and returns true if the unit is or was overheated.
     */
    private boolean showOverheatAlert()
    {
        // Any status other than normal counts: a unit that is overheated now gets an OK-only
        // alert, any other status gets an alert whose Yes button runs RemoveClickListener. Returns
        // false without a root view or unit.
        if (m_rootView != null && m_unit != null)
        {
            if (m_unit.getTemperatureStatus() != TemperatureStatus.TemperatureStatusNormal)
            {
                if (m_unit.getTemperatureStatus() == TemperatureStatus.TemperatureStatusIsOverheated)
                {
                    UiUtils.showAlert(getCasa(), "isOverheated", R.string.lamp_messageIsOverheated,
                                      R.string.btn_ok, null, -1, null);
                }
                else
                {
                    UiUtils.showAlert(getCasa(), "wasOverheated", R.string.lamp_messageWasOverheated,
                                      R.string.btn_yes, new RemoveClickListener(this), R.string.btn_no, null);
                }
                
                return true;
            }
        }

        return false;
    }

    // Connect to the gateway of this unit
    final void connectBluetooth()
    {
        // Sends a command to the unit's device through the connector, with ConnectionReadyCallback
        // receiving the outcome; does nothing if the view, unit, device or connector is missing.
        final BluetoothConnector bluetoothConnector = getCasa().getBluetoothConnector();
        if (m_rootView != null && m_unit != null && m_unit.getDevice() != null && bluetoothConnector != null)
        {
            bluetoothConnector.sendCommand(m_unit.getDevice(), new ConnectionReadyCallback(this));
        }
    }
    
    private void dismissSlider()
    {
        // The slider is cleared only once the sheet reports it is hiding, so a refresh during an
        // active drag leaves the sheet open.
        if (m_slider != null && m_slider.isHiding())
        {
            CasaLog.info(this + "checkSliderView hides");

            m_touchEnabled = true;
            m_slider = null;
            getCasa().getUi().closeSheet();
        }
    }
    
    /**
     * Return true if an update is needed for this unit.
     */
    private boolean startFirmwareUpdate()
    {
        // Returns true whenever the device is online, whether an upgrade page or an UpdatePage
        // opens, so showUnitSettings stops there; an offline or missing device returns false.
        if (m_rootView != null && m_unit != null && m_unit.getDevice() != null)
        {           
            final GatewayInfo info = m_unit.getDevice();            
            if (info.isOnline())
            {
                // If showNetworkUpgrade declines, a 320 by 480 UpdatePage popup is opened with an
                // UpdateProcess for this device.
                if (!getCasa().getUi().showNetworkUpgrade(m_unit.getOwner(), getPageParent(), m_rootView,
                                              FirmwareProtocol.getCurrentValue()))
                {
                     final UpdateProcess process = new UpdateProcess(m_unit.getDevice(), null,
                                                                     m_unit.getDevice().getCompatibility(), false, false);
                     final UpdatePage updatePage = (UpdatePage)getCasa().getUi()
                                             .showPage("UpdatePage", UpdatePage.class, true, true, getPageParent(), m_rootView,
                                                      PopupFragment.createRect(320, 480));
                     updatePage.setGateway(process);
                }
                return true;
            }
        }    
        
        return false;
    }
    
    /**
     * Handle the click event for the delete button.
     */
    private void onDeleteClicked()
    {
        // In the two selection modes and edit mode a group's button ungroups it, and outside edit
        // mode any other cell is deselected instead.
        if (m_viewMode == UnitViewMode.UnitViewModeSelectMultiple
            || m_viewMode == UnitViewMode.UnitViewModeSelectMultipleFromRoot
            || m_viewMode == UnitViewMode.UnitViewModeEdit)
        {           
            if (m_cellType == CellType.CellTypeGroup)            
            {
                m_parentPage.ungroupCell(m_node);
                return;
            }
            else
            {
                if (m_viewMode != UnitViewMode.UnitViewModeEdit)
                {                    
                    setSelected(false);
                    return;
                }
            }
        }
        // What remains reaches here: a root cell detaches its network through checkNetworkAccess,
        // and a unit whose device is synchronized asks for the admin role, with
        // EditModeResultCallback receiving the result.
        if (m_cellType == CellType.CellTypeRoot)
        {
            checkNetworkAccess();
        }
        else if (m_unit != null && m_unit.getDevice().isSynchronized())
        {
            m_unit.getOwner().requestRole(AccessRole.RoleAdmin, new EditModeResultCallback(this));
        }
    }

    private PopupFragment getPageParent()
    {            
        // Returns the page's popup when it has one, otherwise the page itself, and null without a
        // parent page.
        if (m_parentPage != null)
        {
            final PopupFragment parent = m_parentPage.getParentPopup();
            return parent == null? m_parentPage: parent;
        }
        return null;
    }
    
    /**
     * Double click event handler.
     */
    private void openGroupPage()
    {
        // Nothing opens without a root view or when the group has no children.
        if (m_rootView == null || m_node.copyChildList().size() == 0)
            return;

        // A cached page that was destroyed or was built for another view mode is dropped, so a new
        // one is created below.
        if (m_groupPage != null && (m_groupPage.isDestroyed() || m_groupPage.getViewMode() != m_viewMode))
        { 
             m_groupPage = null; 
        }

        // In SelectMultiple the scene page shows the group and returns the page to keep.
        if (m_viewMode == UnitViewMode.UnitViewModeSelectMultiple)
        {
            m_groupPage = m_parentPage.getScenePage().showCell(m_node, m_groupPage, m_parentPage);
        }
        else
        {
            // Other modes reuse the cached page or create a UnitGridPage, then configure it with
            // this group's network, mode, parent, filter and the parent's selected unit.
            UnitGridPage groupPage = m_groupPage;
            if (groupPage == null)
            {
                groupPage = (UnitGridPage)PopupFragment.create(getCasa(), UnitGridPage.class.getName(),
                                  m_parentPage.getParentPopup(), null, null);
            }
            groupPage.setViewModeValue(m_viewMode);
            groupPage.setNetworkSite(m_node.getNetwork(), null, m_node);
            groupPage.setParentPage(m_parentPage);
            groupPage.setCallbacks(m_sceneFilter);
            groupPage.setSelectedUnit(m_parentPage.getUnit());
            final FragmentManager fm = m_parentPage.getManager();
            final FragmentTransaction ft = UiUtils.beginTransaction(fm);
            // A reused page is shown again in the same transaction; a new page is added instead.
            if (m_groupPage != null)
            {
                UiUtils.showFragment(ft, m_parentPage, m_groupPage);
            }
            else
            {
                // A parent page that is not a popup is detached so the group page takes its place.
                if (!m_parentPage.isPopup())
                {
                    ft.detach(m_parentPage);
                }

                final MainPage mainPage = getCasa().getUi().getMainPage();
                final UnitGridPage mainGrid = mainPage != null? mainPage.getUnitGridPage(): null;
                // When the parent is the main page's grid the group page goes into R.id.main;
                // otherwise it goes into the parent's own container.
                ft.add(m_parentPage == mainGrid? R.id.main: m_parentPage.getContainerId(), groupPage,
                             "GroupGridPage");

                getCasa().getUi().setCurrentPage(groupPage);

                CasaLog.info("opening group fm=" + fm + " ft=" + ft + " m_gridPage=" + m_parentPage + " pop=" + m_parentPage.isPopup() + " cid=" + m_parentPage.getContainerId() + " parent=" + m_parentPage.getParentPopup());
            }

            // The page is cached before the commit so the next call can reuse it.
            m_groupPage = groupPage;
            ft.commit();
        }

        if (m_groupPage != null)
        {
            // Tells the group page which cell opened it, in both branches.
            m_groupPage.setActiveItem(this);
        }
    }

    /**
     * Opens the settings of the unit once its fixture is loaded.
     */
    private void showUnitSettings()
    {
        // Requires a loaded fixture, and startFirmwareUpdate runs only after the other checks
        // pass; when it opens an update instead, the settings are skipped. Otherwise
        // LampPageOpener opens the unit's page once the owner network grants the manager role.
        if (m_rootView != null && m_unit != null && m_unit.getFixture().isLoaded() && !startFirmwareUpdate())
        {
            final int unit = m_unit.getDeviceId();
            final Network2 networkValue = m_unit.getOwner();
            final PopupFragment parent = getPageParent();

            final LampPageOpener lampPageOpener = new LampPageOpener(this, networkValue, unit, m_parentPage, parent);

            m_unit.getOwner().requestRole(AccessRole.RoleManager, lampPageOpener);
        }
        else
        {
            CasaLog.info(this + "not loaded " + m_unit);
        }
    }

    /**
     * Open network settings.
     */
    private void openNetworkSetup()
    {        
        // Needs a network with a site, and the site role must include manager; the setup page
        // opens as a 360 by 640 popup.
        final Network2 networkValue = m_node != null? m_node.getNetwork(): null;
        if (networkValue != null && networkValue.getSite() != null)
        {
            final Site site = networkValue.getSite();        
            if (site.getRole().includes(AccessRole.RoleManager))
            {
                final NetworkSetupPage networkSetupPage = (NetworkSetupPage)getCasa().getUi().showPage("NetworkSetupPage",
                                NetworkSetupPage.class, true, true, getPageParent(), m_rootView, PopupFragment.createRect(360, 640));
   
                networkSetupPage.setNetwork(networkValue);
            }
        }
    }

    private void checkNetworkAccess()
    {        
        // Asks the cloud connector to detach this network; CloudActionCallback gets the site and
        // network for the follow-up.
        final Network2 network = m_node.getNetwork();
        final Site site = network.getSite();

        getCasa().getCloudConnector().detachNetwork(network, new CloudActionCallback(this, site, network));
    }    

    /**
     * Return true, if the group page is visible.
     */
    private boolean isGroupPageVisible()
    {
        return m_groupPage != null && m_groupPage.isVisible();
    }

    private boolean isBlocked()
    {
        // A unit with control disabled is blocked with no alert; otherwise showOverheatAlert both
        // decides and shows the alert, so calling this can open a dialog.
        final boolean blocked = m_unit != null && !m_unit.isControlEnabled();
        return blocked || showOverheatAlert();
    }

    // User wants to remove the unit from the network.
    final void confirmRemoveUnit()
    {
        // Yes runs DialogOkListener; No has no listener.
        UiUtils.showAlert(getCasa(), "unitRemoveAlert", R.string.msg_reallyRemoveLampFromNetwork,
                            R.string.btn_yes,  new DialogOkListener(this), R.string.btn_no, null);
    }

    // User wants to unpair and remove the unit from the network.
    final void confirmUnpairAndRemove()
    {
        // Yes runs DialogCancelListener; No has no listener.
        UiUtils.showAlert(getCasa(), "unpairAndRemoveAlert",  R.string.msg_reallyUnpairRemoveLampFromNetwork,
                    R.string.btn_yes,  new DialogCancelListener(this), R.string.btn_no, null);
    }

    private boolean isMultiSelectMode()
    {
        // True in normal mode; in any other mode true when the cell is a group in
        // SelectMultipleFromRoot, the all-units cell with a scene, or a selected group or root. A
        // selected root in edit mode gives true, an unselected one false.
        return !(m_viewMode != UnitViewMode.UnitViewModeNormal &&
               !(m_viewMode == UnitViewMode.UnitViewModeSelectMultipleFromRoot && m_cellType == CellType.CellTypeGroup) &&
               !(m_scene != null && m_cellType == CellType.CellTypeAllUnits) &&
               ((m_cellType != CellType.CellTypeGroup && m_cellType != CellType.CellTypeRoot) || !m_selected));
    }

    private void setupTouchListeners()
    {
        // Only a bound, unrestricted cell on a page gets listeners; otherwise the gesture detector
        // is dropped and onTouch returns false.
        if (m_rootView == null)
            return;

        if (m_parentPage != null && !m_restricted)
        {
            m_rootView.setOnTouchListener(this);
            m_rootView.setLongClickable(true);
            m_rootView.setOnLongClickListener(this);
            m_rootView.setOnDragListener(this);
            m_deleteButton.setOnClickListener(this);
            // The previous layout listener is removed from the root it was added to, so a recycled
            // root never stacks listeners.
            if (m_rootLayoutListener != null)
            {
                m_rootLayoutView.removeOnLayoutChangeListener(m_rootLayoutListener);
            }
            m_rootLayoutView = m_rootView;
            m_rootLayoutListener = new RootLayoutListener(this);
            m_rootView.addOnLayoutChangeListener(m_rootLayoutListener);
            // This view receives the detector's gesture callbacks.
            m_gestureDetector = new GestureDetector(m_rootView.getContext(), this);

            // Touches on the nested grid go to a SelectableTouchListener.
            if (m_groupGrid != null)
            {
                m_groupGrid.setOnTouchListener(new SelectableTouchListener(this));
            }
        }
        else
            m_gestureDetector = null;
    }

    private String getDisplayName()
    {
        // Used by toString; returns an empty string for all-units and nearby cells and when the
        // name data is missing.
        if (m_node != null)
        {
            if (m_node.getCellType() == CellType.CellTypeGroup)
            {
                return m_node.name();
            }
            else if (m_node.getCellType() == CellType.CellTypeRoot && m_node.getNetwork() != null)
            {
                return m_node.getNetwork().name();
            }
            else if (m_node.getCellType() == CellType.CellTypeUnit && m_node.getUnit() != null)
            {
                return m_node.getUnit().name();
            }
        }
        return "";
    }

    // Starts dragging this cell to another place in the grid.
    private void startDragging()
    {
        // The node is the drag's local state. On success touches are disabled, the cell gets drag
        // highlight 0, and the grid's tag records the node, which is how updateView keeps
        // highlight 0 on the dragged cell.
        if (m_rootView != null && m_parentGrid != null)
        {
            final ViewGroup rootView = m_rootView;
            if (UiUtils.startDrag(getCasa(), rootView, null, new View.DragShadowBuilder(rootView), m_node, 0))
            {
                m_touchEnabled = false;
                UiUtils.setDragHighlight(getCasa(), m_rootView, 0);
                m_parentGrid.setTag(m_node);
            }
        }
    }
    
    @Override
    public void onLongPress(final MotionEvent ev)
    {
        // When the press still counts as long, the long-click path runs first and a plain click
        // follows only if it declines.
        CasaLog.info(this + "onLongPress " + m_longPress);
        if (m_rootView != null && m_longPress)
        {
            if (!onLongClick(m_rootView))
            {
                onClick(m_rootView);
            }
        }
        super.onLongPress(ev);
    }

    @Override
    public boolean onSingleTapUp(final MotionEvent ev)
    {
        CasaLog.info(this + "onSingleTapUp");
        // Records a pending single tap without acting; the action waits for onSingleTapConfirmed
        // so a double tap can still replace it.
        m_longPress = false;
        m_single = true;
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(final MotionEvent ev)
    {
        CasaLog.info(this + "onSingleTapConfirmed ");
        // m_single is cleared before onClick, which ignores calls while it is set.
        m_longPress = false;
        if (m_single)
        {
            m_single = false;
            onClick(m_rootView);
        }
        return true;
    }

    public void setGroupPage(final UnitGridPage groupView)
    {
        m_groupPage = groupView;
    }
    
    /**
     * Updates the selection flags of the child cells in the group grid: in SelectSingle a select
     * first clears every child, then the child showing the unit gets the new value. The group
     * counts as selected if any child still is; with A selected and B not, passing A with false
     * leaves the group unselected. Nothing happens without a group grid.
     */
    private void setUnitSelected(final Unit unit, final boolean selected)
    {
        if (m_groupGrid != null)
        {
            final UnitGridAdapter adapter = (UnitGridAdapter)m_groupGrid.getAdapter();
            boolean result = false;
            if (adapter != null)
            {
                final List<UnitView> unitViews = adapter.getUnitViews();
    
                if (unitViews != null)
                {
                    for (final UnitView unitView : unitViews)
                    {
                        if (selected && m_viewMode == UnitViewMode.UnitViewModeSelectSingle)
                            unitView.m_selected = false;
    
                        if (unitView.m_unit == unit)
                            unitView.m_selected = selected;
    
                        if (!result && unitView.m_selected)
                            result = true;
                    }
                }
            }
            m_selected = result;
        }
    }
    
    /**
     * Node cells get a built-in drawable, or a root's own network icon, with padding and tint;
     * unit cells show the unit bitmap untinted and unpadded. The chosen bitmap is scaled to the
     * parent grid's column width.
     */
    private void updateIcon()
    {
        if (m_rootView == null || m_iconView == null)
            return;

        final Bitmap b;

        if (m_isNodeView)
        {
            final boolean isMainIcon;

            if (m_cellType == CellType.CellTypeAllUnits)
            {
                b = BitmapFactory.decodeResource(m_rootView.getResources(), R.drawable.all_lamps);
                isMainIcon = true;
            }
            else
                if (m_cellType == CellType.CellTypeNearbyUnits)
            {
                b = BitmapFactory.decodeResource(m_rootView.getResources(), R.drawable.nearby_lamps);
                isMainIcon = true;
            }
            else
                if (m_cellType == CellType.CellTypeRoot)
            {
                final Network2 networkValue = m_node != null? m_node.getNetwork(): null;
                final ControlImage image = networkValue != null? networkValue.getIcon(): null;
                // A root with its own icon uses it with isMainIcon false, so it gets no padding
                // and keeps its border; without one the network drawable is used.
                final Bitmap bm = image != null? image.getBitmapOrDefault((Bitmap)null): null;
                b = bm != null? bm: BitmapFactory.decodeResource(m_rootView.getResources(), R.drawable.icon_network);
                isMainIcon = bm == null;
            }
            else
            {
                b = BitmapFactory.decodeResource(m_rootView.getResources(), R.drawable.icon_group);
                isMainIcon = true;
            }

            // Built-in icons get 24 dp padding, or 18 dp for the all-units cell under the vendor
            // checked here; at density 3.0, 24 dp is 72 px.
            int pixels = 0;
            if (isMainIcon)
            {
                final int x;
                if (getCasa().getDomain().isVendorIn(new Variant[] {Variant.Reggiani}) && m_cellType == CellType.CellTypeAllUnits)
                    x = 18;
                else
                    x = 24;

                pixels = Math.round(UiUtils.getResources(getCasa()).getDisplayMetrics().density * x);
            }

            m_iconView.setPadding(pixels, pixels, pixels, pixels);
            // Root icons keep their colors; other node icons get a LightingColorFilter with
            // multiply 0, which replaces each pixel's RGB with the tint and keeps its alpha.
            if (m_cellType != CellType.CellTypeRoot)
            {
                m_iconView.setColorFilter(new LightingColorFilter(0, UiUtils.getResources(getCasa()).getColor(
                                              R.color.controlbuttontint)));
            }

            // Remove circle
            //
            if (isMainIcon && m_iconView instanceof RoundedImageView)
            {
                final RoundedImageView iconView = (RoundedImageView)m_iconView;
                iconView.setBorderWidth(0f);
            }
        }
        else
        {
            m_iconView.setColorFilter(null);
            b = m_unit.getBitmap();
            m_iconView.setPadding(0, 0, 0, 0);
        }

        // Needs m_parentGrid for the target width.
        final Bitmap mb = UiUtils.scaleBitmap(b, m_parentGrid.getColumnWidth());
        m_iconView.setImageBitmap(mb);
    }

    public void selectUnit(final Unit unit)
    {
        // Passes false, so the matching child is deselected.
        setUnitSelected(unit, false);
    }

    public void forceSelectUnit(final Unit unit)
    {
        // Passes true; in SelectSingle the other children are cleared first.
        setUnitSelected(unit, true);
    }

    // Returns reuse if it is still a child of rootView, otherwise looks the view up again
    // and marks the children for an update.
    @SuppressWarnings("unchecked")
    private <T extends View> T findChildView(final ViewGroup rootView, final int viewId, final T reuse)
    {
        // Any miss of the cached view also flags a child update; the unchecked cast relies on the
        // id naming a view of type T.
        if (reuse != null && rootView.indexOfChild(reuse) != -1)
            return reuse;
        
        m_needsChildsUpdate = true;
        return (T)rootView.findViewById(viewId);
    }

    private View createDotView(final FixtureControl control, final int height)
    {
        // The control is kept in the tag so updateView can read its value for the dot's alpha.
        final TextView textView = new TextView(m_rootView.getContext());
        textView.setMinimumHeight(height);
        textView.setMinimumWidth(height);
        textView.setTag(control);

        final GradientDrawable shapedrawable = new GradientDrawable();
        shapedrawable.setShape(GradientDrawable.RECTANGLE);
        shapedrawable.setColor(UiUtils.getResources(getCasa()).getColor(R.color.dotcolor));
        // A corner radius of half the size makes a square dot round; the integer division turns 5
        // into a radius of 2.
        shapedrawable.setCornerRadius(height / 2);
        textView.setBackground(shapedrawable);

        return textView;
    }

    public static UnitView fromView(final View rootView)
    {
        // Maps a root view back to its UnitView via the tag and checks the view is still bound to
        // that root; a recycled root whose UnitView is now bound elsewhere gives null.
        if (rootView != null)
        {
            final Object o = rootView.getTag();
            if (o instanceof UnitView)
            {
                final UnitView unitView = (UnitView)o;
                if (unitView.getRootView() == rootView)
                    return unitView;
            }
        }

        return null;
    }

    public Cell getNode()
    {
        return m_node;
    }
    
    public void setNode(final Cell cell)
    {
        // Ignores null and the current cell; a new cell only flags a child update and does not
        // redraw.
        if (cell != null && m_node != cell)
        {
            m_node = cell;
            m_needsChildsUpdate = true;
        }
    }

    @Override
    public void setSelectedPosition(final int position)
    {
    }

    public void setGridView(final GridView grid)
    {
        m_groupGrid = grid;
        // The new grid's children are rebuilt on the next refresh.
        m_needsChildsUpdate = true;
    }

    @Override
    public Unit getUnit()
    {
        // In SelectSingle a group reports the parent page's unit; otherwise the unit is returned
        // only while selected, so node cells and unselected units give null.
        if (m_viewMode == UnitViewMode.UnitViewModeSelectSingle && m_cellType == CellType.CellTypeGroup && m_parentPage != null)
            return m_parentPage.getUnit();

        return m_selected? m_unit: null;
    }

    public GridView getGroupGridView()
    {
        return m_groupGrid;
    }

    public void setChildViews(final List<UnitView> childViews)
    {
        m_childViews = childViews;
        // Consumed by the next refresh, which hands the list to the group adapter.
        m_needsChildsUpdate = true;
    }

    public void setScrollLocked(final boolean locked)
    {
        // Locking takes effect only while a long press is pending, and any change clears
        // m_longPress; a lock request with no press in progress leaves scrolling unlocked.
        if (m_scrollLock != locked)
        {
            m_scrollLock = locked && m_longPress;
            m_longPress = false;
        }
    }

    /**
     * Handles drag operations for this unit view.
     */
    public boolean handleDrag(final View v, final DragEvent event, final int action, final float x, final float y, final boolean result)
    {
        // Ignores events for other views or without a Cell as drag data. Returns the drop result
        // on ACTION_DROP and true for the other accepted events.
        final Object o = UiUtils.getDragData(getCasa(), event);

        if (v != m_rootView || event == null || !(o instanceof Cell))
        {
            CasaLog.info(this + "got wrong onDrag");
            return false;
        }
        
        // The parent page's drag handle highlight is turned off on every accepted event.
        if (m_parentPage != null)
            m_parentPage.highlightDragHandle(false);

        switch (action)
        {
        case DragEvent.ACTION_DRAG_STARTED:
        {
            // Touches stay disabled for the whole drag, and the drop flag is reset.
            m_touchEnabled = false;
            m_compareVal = false;
            break;
        }
        case DragEvent.ACTION_DRAG_ENDED:
        {
            // On drag end touches come back and the cell gets highlight 2; unitWasAdded is
            // signalled only if the drop landed here and succeeded.
            m_touchEnabled = true;
            UiUtils.setDragHighlight(getCasa(), m_rootView, 2);

            if (m_parentGrid.getTag() != null && m_compareVal)
            {
                if (result)
                {
                    getCasa().getDomain().dispatchSignal(EventType.unitWasAdded, null);
                }
                m_parentGrid.setTag(null);
                m_compareVal = false;
            }
            break;
        }
        case DragEvent.ACTION_DRAG_ENTERED:
        {
            // Enter and exit change the highlight of every cell except the one being dragged.
            if (o != m_node)
            {
                UiUtils.setDragHighlight(getCasa(), m_rootView, 1);
            }
            break;
        }
        case DragEvent.ACTION_DRAG_EXITED:
        {
            if (o != m_node)
            {
                UiUtils.setDragHighlight(getCasa(), m_rootView, 2);
            }
            break;
        }
        case DragEvent.ACTION_DRAG_LOCATION:
        {
            // The highlight shows 3 over the centre zone and 4 elsewhere, matching the drop choice
            // below.
            if (o != m_node)
            {
                // Determine if we are dropping on or between a node.
                final boolean centerDrop = isInDropCenter((Cell)o, x, y);
                UiUtils.setDragHighlight(getCasa(), m_rootView, centerDrop? 3: 4);
            }
            break;
        }
        case DragEvent.ACTION_DROP:
        {
            // A centre drop moves the dragged cell into this cell or into a new group with it; any
            // other drop reorders the siblings.
            m_compareVal = true;
            if (isInDropCenter((Cell)o, x, y))
            {
                return moveNodeOnDrop((Cell)o, m_node);
            }
            else
            {
                return reorderNodes((Cell)o, m_node);
            }
        }
        default:
            break;
        }

        return true;
    }

    public void setViewMode(final UnitViewMode viewMode)
    {
        // Stores the mode and, when bound, resubscribes and applies alpha, interactivity and
        // delete-button state for it; node cells push the mode to every child in their group grid.
        // In normal mode it ends with an unanimated updateView, and updateView calls back here
        // only outside normal mode, so the two do not loop.
        m_viewMode = viewMode;

        if (m_rootView == null) return;
           
        subscribeEvents();

        // Alpha used for inactive cells.
        float alpha = 0.33f;

        if (m_isNodeView)
        {
            // Fade node views that are not active.
            //
            m_rootView.setAlpha(viewMode != UnitViewMode.UnitViewModeSelectMultipleFromRoot
                && (m_cellType == CellType.CellTypeAllUnits || viewMode == UnitViewMode.UnitViewModeNormal
                    || viewMode == UnitViewMode.UnitViewModeEdit || m_selected)? 1f: alpha);

            // Set all children to the same mode
            if (m_groupGrid != null)
            {
                final UnitGridAdapter adapter = (UnitGridAdapter)m_groupGrid.getAdapter();
                if (adapter != null)
                {
                    final List<UnitView> unitViews = adapter.getUnitViews();
                    if (unitViews != null)
                    {
                        for (final UnitView unitView : unitViews)
                        {
                            unitView.setViewMode(m_viewMode);
                        }
                    }
                }
            }

            // Groups in SelectMultipleFromRoot or edit, and roots in edit or when selected in
            // SelectMultiple, are made opaque again and show the delete button.
            if ((m_cellType == CellType.CellTypeGroup && (viewMode == UnitViewMode.UnitViewModeSelectMultipleFromRoot || viewMode == UnitViewMode.UnitViewModeEdit))
                || (m_cellType == CellType.CellTypeRoot && (viewMode == UnitViewMode.UnitViewModeEdit || (viewMode == UnitViewMode.UnitViewModeSelectMultiple && m_selected))))
            {
                m_rootView.setAlpha(1f);
                showDeleteButton();
            }
            else
            {
                hideDeleteButton();
            }
        }
        else
        {
            switch (viewMode)
            {
                case UnitViewModeNormal:
                    hideDeleteButton();
                    m_interactive = true;
                    m_rootView.setAlpha(1f);
                    m_selected = false;
                    break;

                case UnitViewModeEdit:
                    m_interactive = true;
                    m_rootView.setAlpha(1f);

                    // In edit mode the delete button appears only on editable units.
                    if (canEditUnit())
                    {
                        showDeleteButton();
                    }
                    else
                    {
                        hideDeleteButton();
                    }
                    m_selected = false;
                    break;

                case UnitViewModeSelectMultipleFromRoot:
                case UnitViewModeSelectMultiple:
                    // In the two multi-select modes a selected unit shows its button; a group in
                    // SelectMultipleFromRoot shows one even when unselected.
                    if (m_selected || (m_cellType == CellType.CellTypeGroup && viewMode == UnitViewMode.UnitViewModeSelectMultipleFromRoot))
                    {
                        showDeleteButton();
                    }
                    else
                    {
                        hideDeleteButton();
                    }
                    m_interactive = true;
                    m_rootView.setAlpha(m_selected? 1f: alpha);
                    break;

                case UnitViewModeSelectSingle:
                    hideDeleteButton();
                    m_rootView.setAlpha(m_selected? 1f: alpha);
                    // In SelectSingle only the selected unit reacts to scrolling.
                    m_interactive = m_selected;
                    break;

                default:
                    break;
            }
        }

        if (m_viewMode == UnitViewMode.UnitViewModeNormal)
        {
            updateView(false);
        }
    }

    private void updateDeleteButton()
    {
        // Resubscribes, picks the delete or minus image, sets visibility per mode, then redraws:
        // normal mode goes through setViewMode, other modes through updateView.
        subscribeEvents();

        if (m_parentPage != null)
        {
            int drawableValue = R.drawable.delete;
            // The minus image is used in SelectMultiple with a scene and for unit cells in
            // SelectMultipleFromRoot.
            if ((m_viewMode == UnitViewMode.UnitViewModeSelectMultiple && m_scene != null)
                 || (m_viewMode == UnitViewMode.UnitViewModeSelectMultipleFromRoot && !m_isNodeView))
            {
                drawableValue = R.drawable.minus;
            }
            m_deleteButton.setImageBitmap(BitmapFactory.decodeResource(UiUtils.getResources(getCasa()), drawableValue));

            if (m_viewMode == UnitViewMode.UnitViewModeEdit && canEditUnit())
            {
                showDeleteButton();
            }
            else 
            if (((m_viewMode == UnitViewMode.UnitViewModeSelectMultiple || m_viewMode == UnitViewMode.UnitViewModeSelectMultipleFromRoot)
                && m_selected) || (m_viewMode == UnitViewMode.UnitViewModeSelectMultipleFromRoot && m_cellType == CellType.CellTypeGroup))
            {
                showDeleteButton();
            }            
            else
            {
                hideDeleteButton();
            }
        }
        else
        {
            hideDeleteButton();
        }

        if (m_viewMode == UnitViewMode.UnitViewModeNormal)
        {
            setViewMode(m_viewMode);
        }
        else
        {
            updateView(false);
        }
    }

    private void hideDeleteButton()
    {
        // Inside a page the button becomes INVISIBLE and keeps its layout space; without a page it
        // is GONE. Its parent is recorded once in m_currentChild.
        if (m_deleteButton != null)
        {
            if (m_parentPage != null)
            {                        
                updateDeleteState();
                final ViewGroup vg = (ViewGroup)m_deleteButton.getParent();
                if (!m_currentChild.contains(vg))
                {
                    m_currentChild.add(vg);
                }       
            }
            m_deleteButton.setVisibility(m_parentPage != null ? View.INVISIBLE : View.GONE);
        }
    }
    
    private void showDeleteButton()
    {
        // Inside a page the button becomes visible and m_wasShown is set; without a page it stays
        // GONE.
        if (m_deleteButton != null)
        {
            if (m_parentPage != null)
            {
                updateDeleteState();
                final ViewGroup vg = (ViewGroup)m_deleteButton.getParent();
                if (!m_currentChild.contains(vg))
                {
                    m_currentChild.add(vg);
                }
                m_wasShown = true;
            }

            m_deleteButton.setVisibility((m_parentPage != null) ? View.VISIBLE : View.GONE);
            // The check matches any release string starting with the character 5.
            if (m_parentPage != null && Build.VERSION.RELEASE.startsWith("5"))
            {
                // Bring the delete button to the front, Lollipop only
                m_deleteButton.bringToFront();
            }
        }
    }
    
    private void updateDeleteState() 
    {        
        // Under this vendor flag the delete button loses its raised look.
        if (getCasa().getUi().isSpecialVendor())
        {
            UiUtils.setRaised(m_deleteButton, false);
        }
    }

    /**
     * Runs up to three independent updates, each enabled by its flag: tint the level bar's second
     * layer, set the progress, move the vertical pin. Moves animate over 500 ms when asked and are
     * skipped when already at the target.
     */
    private void animateLevels(final boolean fade, final int fadeColor, final boolean level, final float levelValue, final boolean pinSet, final float pinPos, final boolean animate)
    {
        //
        // Fade in the background color
        //
        if (fade)
        {
            // Expects the progress drawable to be a LayerDrawable with at least two layers; layer
            // 1 gets its RGB replaced by fadeColor.
            final LayerDrawable ld = (LayerDrawable)m_levelBar.getProgressDrawable();
            final Drawable d = ld.getDrawable(1);
            d.setColorFilter(new LightingColorFilter(0, fadeColor));
        }

        // Adjust level
        //
        if (level)
        {
            // Levels run 0..1 and progress 0..100; a level of 0.37 becomes 37.
            final int val = Math.round(levelValue * 100);
            if (m_levelBar.getProgress() != val)
            {
                if (animate)
                {
                    // With one value the animator starts from the current progress.
                    m_progressAnimator.setIntValues(val);
                    m_progressAnimator.setDuration(500);
                    m_progressAnimator.start();
                }
                else
                {
                    m_levelBar.setProgress(val);
                }
            }
        }

        // Adjust the position of the pin
        //
        if (pinSet)
        {
            // Centres the pin on the point pinPos of the way down the bar: bar at y 10 and 200 px
            // high with a 20 px pin and pinPos 0.5 gives 10 + 100 - 10 = 100.
            final float pinY = m_verticalBar.getY() + pinPos * m_verticalBar.getHeight() - m_verticalPin.getHeight() / 2;
            if (pinY != m_verticalPin.getY())
            {
                if (animate)
                {
                    m_pinAnimator.setFloatValues(pinY);
                    m_pinAnimator.setDuration(500);
                    m_pinAnimator.start();
                }
                else
                {
                    m_verticalPin.setY(pinY);
                }
            }
        }
    }

    private void setVerticalVisibility(final int visibility)
    {
        // The vertical slider is GONE unless this vendor flag is set and the cell is not a group;
        // visibility is changed only when it differs.
        if (!getCasa().getUi().isOcchio() || m_cellType == CellType.CellTypeGroup)
        {
            if (m_verticalContainer.getVisibility() != View.GONE)
                m_verticalContainer.setVisibility(View.GONE);
        }
        else
        {
            if (m_verticalContainer.getVisibility() != visibility)
                m_verticalContainer.setVisibility(visibility);
        }
    }

    private boolean isInDropCenter(final Cell node, final float x, final float y)
    {
        // Only cells whose parent is not a group and has a network can take a centre drop.
        if (m_rootView == null || m_node.getParent().getCellType() == CellType.CellTypeGroup || m_node.getParent().getNetwork() == null)
            return false;

        // The centre zone extends a quarter of the width either way from the centre, on both axes.
        final int xWidth = m_rootView.getWidth() / 4;

        // Only unit cells dropped on group or unit cells can land in the centre; everything else
        // becomes a reorder.
        if (node == null
                || node.getCellType() != CellType.CellTypeUnit
                || !(m_cellType == CellType.CellTypeGroup || m_cellType == CellType.CellTypeUnit))
        {
            return false;
        }
        // For a 200 by 240 view the limit is 50 and the centre (100, 120); a drop at (140, 90) has
        // offsets 40 and 30, both under 50, so it counts as centre.
        final float fractionValueX = (m_rootView.getWidth() / 2);
        final float diffX = Math.abs(x - fractionValueX);
        final float fractionValueY = (m_rootView.getHeight() / 2);
        final float diffY = Math.abs(y - fractionValueY);
        return (diffX < xWidth) && (diffY < xWidth);
    }    

    /**
     * Returns false when unbound or when a cell is dropped onto itself; otherwise it changes the
     * tree and returns true.
     */
    private boolean moveNodeOnDrop(final Cell node, final Cell item)
    {
        if (m_rootView == null)
            return false;

        if (node == item)
            return false;

        // Dropped onto a unit: both go into a new group that takes the target unit's position in
        // the target's former parent.
        if (item.getCellType() == CellType.CellTypeUnit)
        {
            // If a node is dropped on a unit of the parent, then put both into a new group.
            //
            final Cell group = item.getParent();
            final Cell newGroup = new Cell(m_node.getNetwork(), CellType.CellTypeGroup);
            newGroup.setPosition(item.position(), true);

            node.removeFromParent(true);
            item.removeFromParent(true);

            // The cell whose position() is lower goes first as 0 in the new group, the other
            // becomes 1.
            if (node.position() < item.position())
            {
                node.setPosition(0, true);
                item.setPosition(1, true);
            }
            else
            {
                item.setPosition(0, true);
                node.setPosition(1, true);
            }

            newGroup.addChild(node, true);
            newGroup.addChild(item, true);

            newGroup.setName(UiUtils.getString(getCasa(), R.string.lamps_newGroup));
            group.addChild(newGroup, true);
        }
        else
        {
            // Otherwise, put it into the group and update all positions.
            //
            final Cell group = item;

            node.removeFromParent(true);

            int position = 0;

            // A group at position 2 with three children: a cell at 1 gets 0 and the children 1..3;
            // a cell at 5 gets 3 and the children 0..2.
            if (node.position() < group.position())
                position = 1;

            // childCount is read before the cell is added, so it is the index right after the last
            // child.
            if (position == 0)
                node.setPosition(group.childCount(), true);
            else
                node.setPosition(0, true);

            final List<Cell> childs = group.copyChildList();
            for (final Cell a : childs)
            {
                if (a.position() != position)
                {
                    a.setPosition(position, true);
                }
                position++;
            }
            // The cell is added after the renumbering; its position decides its place.
            group.addChild(node, true);
        }

        return true;
    }

    /**
     * Compacts the sibling positions of this cell's parent to 0..n-1, then UiUtils.moveCell moves
     * the dragged cell relative to this one. Returns true if either step changed anything;
     * positions 0, 2, 3 become 0, 1, 2 and count as a change even if moveCell declines.
     */
    private boolean reorderNodes(final Cell node, final Cell item)
    {
        if (m_rootView == null)
            return false;

        if (item == node)
            return false;

        int position = 0;
        boolean modified = false;

        final List<Cell> children = m_node.getParent().copyChildList();
        for (final Cell a : children)
        {
            if (a.position() != position)
            {
                modified = true;
                a.setPosition(position, true);
            }
            position++;
        }

        final boolean moved = UiUtils.moveCell(children, node, item);
        return modified || moved;
    }

    /**
     * Compares by identity and order: [a, b] and [b, a] differ, and null differs from an empty
     * list.
     */
    private boolean sameUnits(final List<Unit> first, final List<Unit> second)
    {
        if (first == second)
            return true;

        if (first == null || second == null)
            return false;

        if (first.size() != second.size())
            return false;

        int index = 0;
        for (final Unit unit : first)
        {
            if (unit != second.get(index))
                return false;
            index++;
        }
        return true;
    }

    /**
     * Redraws the dynamic state. Node cells show a per-type level, counts, delete button and root
     * level bars; unit cells show loading, offline or live levels, control dots and a status line
     * chosen by priority. Both end by reapplying mode fading and the drag highlight.
     */
    void updateView(final boolean animate)
    {
        if (m_rootView == null)
            return;

        // Set the levels
        //
        if (m_isNodeView)
        {
            if (m_node == null)
                return;

            // The spinner, automation icon and status line have no meaning for node cells.
            m_activityBar.setVisibility(View.INVISIBLE); // always off for nodes

            setAutomationVisibility(View.INVISIBLE, 0);
            m_activationHolder.setVisibility(View.INVISIBLE);
            
            // Always enable everything for nodes.
            //
            m_nameLabel.setAlpha(1.0f);
            m_interactive = true;

            // Root cells count as fully on and refresh their count; groups use their own level,
            // all-units uses 1 with a scene or else the network level, and nearby uses the cache
            // helper's level. Any other type gets 0, which fades the icon below.
            float level;
            
            switch (m_cellType)
            {
                case CellTypeRoot:
                   updateNearCount(1f);
                   level = 1f;
                   break;
                    
                case CellTypeGroup:
                   level = m_node.getLevel();
                   break;
    
                case CellTypeAllUnits:
                   if (m_scene != null)
                   {
                       level = 1.0f;
                   }
                   else
                   {
                       level = m_node.getNetwork().getLevel();
                   }
                   break;
    
                case CellTypeNearbyUnits:
                   level = m_node.getNetwork().getCacheHelper().getLevel();
                   updateNearCount(level);                    
                   break;
    
                default:
                   level = 0;
                   break;
            }
    
            // Same delete-button rules as setViewMode for groups and roots; all other node cells
            // hide it.
            if (m_viewMode == UnitViewMode.UnitViewModeSelectMultipleFromRoot && m_cellType == CellType.CellTypeGroup)
            {
                showDeleteButton();
            }           
            else            
            if ((m_viewMode == UnitViewMode.UnitViewModeEdit || (m_viewMode == UnitViewMode.UnitViewModeSelectMultiple
                && m_selected)) && m_cellType == CellType.CellTypeRoot)
            {
                showDeleteButton();
            }
            else
            {
                hideDeleteButton();
            }

            // Show vertical bar and progress bar only at root level.
            //
            final boolean showLevel = m_cellType == CellType.CellTypeRoot && m_node.getNetwork().isControllable()
                && m_nearCount.length() > 0;

            setVerticalVisibility(showLevel && m_node.getNetwork().hasAuxLevel()? View.VISIBLE: View.INVISIBLE);
            m_levelBar.setVisibility(showLevel? View.VISIBLE: View.INVISIBLE);

            if (showLevel)
            {
                // The target may be m_cacheState when the root is selected, so the bar shows the
                // level of the selected units.
                final UnitState myState = getSelectionTarget(true);
                animateLevels(false, 0, true, myState.getLevel(), myState.hasAuxLevel(), myState.getOffset(), true);
            }

            m_dotsLayout.setVisibility(View.GONE);

            // Fade out
            //
            if (level > 0)
            {
                // Full opacity is 255; the dimmed case rounds 63.75 to 64.
                m_iconView.getDrawable().setAlpha(Math.round(255f));
            }
            else
            {
                // A quarter of full opacity
                m_iconView.getDrawable().setAlpha(Math.round(255f * 0.25f));
            }
        }
        else
        {
            if (m_unit == null)
                return;

            // Unit cells start non-interactive with 0.6 icon alpha and 0.4 background alpha; only
            // the online branch on a page enables interaction.
            final Fixture fixture = m_unit.getFixture();               
            m_interactive = false;
            float levelAlpha = 0.6f;
            float backgroundAlpha = 0.4f;

            // Level changes
            //
            if (!fixture.isLoaded())
            {
                // While the fixture is not loaded there are no levels; on a page the spinner runs
                // during loading and stops, with a fresh icon, once the status reports loaded or
                // not found.
                m_levelBar.setVisibility(View.INVISIBLE); // off during load
                m_dotsLayout.setVisibility(View.GONE);
                setVerticalVisibility(View.INVISIBLE);

                if (m_parentPage != null)
                {
                    switch (fixture.getStatus())
                    {
                    case FixtureStatusLoading:
                        m_activityBar.setVisibility(View.VISIBLE);
                        break;

                    case FixtureStatusNotFound:
                    case FixtureStatusLoaded:
                        updateIcon();
                        m_activityBar.setVisibility(View.INVISIBLE);
                        break;

                    default:
                        break;
                    }
                }
            }
            else
            {
                // Level changes if we're connected.
                //
                if (!m_unit.isOnline())
                {
                    // Offline units lose levels and dots; on a page the name is dimmed to 0.5
                    // alpha.
                    m_levelBar.setVisibility(View.INVISIBLE);
                    m_dotsLayout.setVisibility(View.GONE);
                    setVerticalVisibility(View.INVISIBLE);

                    if (m_parentPage != null)
                    {
                        m_activityBar.setVisibility(View.INVISIBLE);
                        setAutomationVisibility(View.INVISIBLE, 0);
                        m_nameLabel.setAlpha(0.5f);
                        m_interactive = false;
                    }
                }
                else
                {
                    // Without level control the bar is GONE when dots take its place, and
                    // INVISIBLE, keeping its space, when there are none.
                    m_levelBar.setVisibility(m_unit.hasLevelControl()? View.VISIBLE: 
                            m_dotsLayout.getChildCount() > 0? View.GONE: View.INVISIBLE);
                    setVerticalVisibility(fixture.getVerticalControl() != null? View.VISIBLE: View.INVISIBLE);
                                              
                    updateLevelAndDots(m_unit, animate);

                    if (m_unit.hasLevelControl())
                    {
                        // Icon and background brighten with the level: a level of 0.5 gives 0.8
                        // and 0.7, a level of 0 gives 0.6 and 0.4.
                        levelAlpha = 0.6f + 0.4f * m_unit.getLevel();
                        backgroundAlpha = 0.4f + 0.6f * m_unit.getLevel();
                    }
                    else
                    {
                        levelAlpha = 1.0f;
                        backgroundAlpha = 0.4f;
                    }

                    // Show/Hide dots
                    //
                    m_dotsLayout.setVisibility(!m_unit.hasLevelControl() && m_dotsLayout.getChildCount() > 0? View.VISIBLE: View.GONE);

                    // Slider controls fade from 0.4 to 1.0 with their normalized value, so 0.5
                    // gives 0.7; other controls are 1.0 when non-zero and 0.4 when zero.
                    for (int i = 0; i < m_dotsLayout.getChildCount(); i++)
                    {
                        final View child = m_dotsLayout.getChildAt(i);
                        final FixtureControl control = (FixtureControl)child.getTag();
                        final int v = (int)control.packValue(m_unit.getState());
                        child.setAlpha(control.getControlType() == FixtureControlType.FixtureControlTypeSlider ? (0.4f + control.toNormalized(v) * 0.6f): v > 0? 1.0f: 0.4f);
                    }

                    if (m_parentPage != null)
                    {
                        m_activityBar.setVisibility(View.INVISIBLE);

                        // The automation icon shows only on site-bound networks whose control
                        // priority maps to a non-zero icon.
                        final int automationIcon = ControlPriority.iconFor(m_unit.getControlPriority());
                        setAutomationVisibility(m_unit.getOwner().isSiteBound() && automationIcon != 0 ? View.VISIBLE: View.INVISIBLE, automationIcon);
                        m_nameLabel.setAlpha(1.0f);
                        m_interactive = true;
                    }
                }
            }

            // Check unit state for status line messages.
            //
            if (m_parentPage != null)
            {
                final GatewayInfo g = m_unit.getDevice();

                // The message each state should display.
                String activationMessage = null;

                // True if the status line is shown.
                boolean showInfoLine = false;

                // Firmware update state?
                if (g != null && g.getPriority() > 0 && g.getPriority() <= 100)
                {
                    activationMessage = UiUtils.formatString(getCasa(), R.string.lamps_updating,
                                                             new Object[] {Integer.valueOf(g.getPriority())});
                    showInfoLine = true;
                }
                else if (g != null && g.isOnline())
                {
                    // The lamps firmware update required state.
                    activationMessage = UiUtils.getString(getCasa(), R.string.lamps_updateRequired);
                    showInfoLine = true;
                }                
                else if (g != null && g.isConfigured())
                {
                    // The gateway firmware upgrade ready state.
                    activationMessage = UiUtils.getString(getCasa(), R.string.lamps_upgradeReady);
                    showInfoLine = true;
                }
                // The fixture has a configuration failure.
                else if (m_unit.hasIoFailure())
                {
                    activationMessage = UiUtils.getString(getCasa(), R.string.lamps_configurationFailure);
                    showInfoLine = true;
                }
                // The fixture has a gear failure.
                else if (m_unit.hasDriverFailure())
                {
                    activationMessage = UiUtils.getString(getCasa(), R.string.lamps_gearFailure);
                    showInfoLine = true;
                }
                // Check the heating state:
                else if (m_unit.getTemperatureStatus() != TemperatureStatus.TemperatureStatusNormal)
                {
                    activationMessage = UiUtils.getString(getCasa(), R.string.lamps_overheating);
                    showInfoLine = true;
                }   
                // The fixture has a ballast failure
                else if (m_unit.hasBallastFailure())
                {
                    activationMessage = UiUtils.getString(getCasa(), R.string.lamps_ballastFailure);
                    showInfoLine = true;
                }               
                else if (m_unit.getBallastStatus() != BallastFailureStatus.BallastFailureStatusNormal)
                {
                    // A ballast status without its own message still shows the line, with
                    // activationMessage null, so the previous label text stays.
                    switch (m_unit.getBallastStatus())
                    {                
                       case BallastFailureStatusShortCircuit:
                          activationMessage = UiUtils.getString(getCasa(), R.string.lamps_shortCircuit);
                          break; 
                       case BallastFailureStatusCurrentLimit:
                          activationMessage = UiUtils.getString(getCasa(), R.string.lamps_currentLimit);
                          break; 
                       case BallastFailureStatusOpenCircuit:
                          activationMessage = UiUtils.getString(getCasa(), R.string.lamps_openCircuit);
                          break; 
                       default:
                           break;
                    }
                    showInfoLine = true;
                }
                  
                // Did anything change?
                if (showInfoLine)
                {
                    // The label is written only when the text changes, and the holder only when
                    // its visibility changes.
                    if (activationMessage != null && !m_activationLabel.getText().toString().equals(activationMessage))
                    {
                        m_activationLabel.setText(activationMessage);
                    }
                }

                if (m_activationHolder.getVisibility() != (showInfoLine ? View.VISIBLE: View.INVISIBLE))
                {
                    m_activationHolder.setVisibility(showInfoLine ? View.VISIBLE: View.INVISIBLE);
                }
            }
            else
            {
                // Without a parent page the status line, spinner, automation icon and name are
                // hidden, and the bars are resized once.
                m_activationHolder.setVisibility(View.GONE);
                m_activityBar.setVisibility(View.GONE);                
                setAutomationVisibility(View.GONE, 0);
                // The bar's tag marks that this one-time resize is done; it holds the bar's layout
                // params afterwards.
                if (m_levelBar.getTag() == null)
                {
                    final float density = UiUtils.getResources(getCasa()).getDisplayMetrics().density;
                    final LinearLayout.LayoutParams warp = (LinearLayout.LayoutParams)m_levelBar
                        .getLayoutParams();
                    final LinearLayout.LayoutParams dotsParam = (LinearLayout.LayoutParams)m_dotsLayout
                            .getLayoutParams();
                    warp.topMargin = Math.round(density);
                    dotsParam.topMargin = Math.round(density);

                    // Under this vendor flag bars and dots are 1 dp high with a 1 dp wide vertical
                    // container and a 2 dp pin; otherwise they are 3 dp high with 2 dp bar margins
                    // and centred dots, e.g. 6 px at density 2.0.
                    if (getCasa().getUi().isOcchio())
                    {
                        final LinearLayout.LayoutParams verticalParam = (LinearLayout.LayoutParams) m_verticalContainer
                                .getLayoutParams();
                        verticalParam.width = Math.round(density);
                        verticalParam.setMarginEnd(Math.round(density));
                        m_verticalContainer.setLayoutParams(verticalParam);

                        final RelativeLayout.LayoutParams verticalPin = (RelativeLayout.LayoutParams) m_verticalPin
                                .getLayoutParams();
                        verticalPin.height = verticalPin.width = Math.round(density * 2);
                        m_verticalPin.setLayoutParams(verticalPin);

                        warp.setMarginEnd(0);
                        warp.setMarginStart(Math.round(density));
                        warp.height = Math.round(density);

                        dotsParam.setMarginStart(Math.round(density));
                        dotsParam.height = Math.round(density);
                    }
                    else
                    {
                        warp.setMarginStart(Math.round(2 * density));
                        warp.setMarginEnd(Math.round(2 * density));
                        warp.height = Math.round(3 * density);
                        dotsParam.height = Math.round(3 * density);
                        dotsParam.gravity = Gravity.CENTER_HORIZONTAL;
                    }
                    m_levelBar.setLayoutParams(warp);
                    m_dotsLayout.setLayoutParams(dotsParam);

                    m_levelBar.setTag(warp);
                }

                m_nameLabel.setVisibility(View.GONE);
                hideDeleteButton();
            }

            // Icon alpha 0.8 becomes 204 of 255.
            m_iconView.getDrawable().setAlpha(Math.round(levelAlpha * 255));

            if (getCasa().getDomain().isVendorIn(new Variant[] {Variant.Occhio}))
            {
                // Expects the icon's parent to be a RelativeLayout with a background drawable.
                final Drawable backgroundDrawable = ((RelativeLayout)m_iconView.getParent()).getBackground();
                backgroundDrawable.setAlpha(Math.round(backgroundAlpha * 255));
            }
        }

        // Outside normal mode the mode's fading is reapplied, except restricted cells, which are
        // nearly transparent.
        if (m_viewMode != UnitViewMode.UnitViewModeNormal)
        {
            if (m_restricted)
            {
                m_rootView.setAlpha(0.07f);
            }
            else
            {
                setViewMode(m_viewMode);
            }
        }

        // The cell being dragged keeps highlight 0; all others get highlight 2.
        if (m_parentGrid != null && m_parentGrid.getTag() instanceof Cell
            && (Cell)m_parentGrid.getTag() == m_node)
        {
            UiUtils.setDragHighlight(getCasa(), m_rootView, 0);
        }
        else
        {
            UiUtils.setDragHighlight(getCasa(), m_rootView, 2);
        }
    }

    private void updateLevelAndDots(final Unit unit, final boolean animate)
    {
        boolean visible = false;

        int color = 0;
        // The unit itself serves as the state for the level.
        final UnitState state = unit;

        // The fade tint applies only to fixtures with color, temperature or white-balance control,
        // and takes its value from getCount(); for others color stays 0 and the tint is skipped.
        if (unit.getFixture().getColorControl() != null || unit.getFixture().getTemperatureControl() != null
            || unit.getFixture().getWhiteColorBalanceControl() != null)
        {
            color = unit.getCount();
            visible = true;
        }

        // Adjust level
        //
        final boolean pinVisible = unit.getFixture().getVerticalControl() != null;
        // The pin moves only when the fixture has a vertical control; the level is updated on
        // every call.
        final float pinPos = unit.getOffset();

        animateLevels(visible, color, true, state.getLevel(), pinVisible, pinPos, animate);
    }

    @Override
    public boolean isCellSelected(final Cell item)
    {
        return m_node == item && m_selected;
    }

    @Override
    public List<Cell> getItems()
    {
        // Only bound group cells return a copy of their children; others return null.
        if (m_rootView != null && m_node != null)
        {
            if (m_cellType == CellType.CellTypeGroup)
                return m_node.copyChildList();
        }

        return null;
    }

    @Override
    public SceneFilter getCallbacks()
    {
        return m_sceneFilter;
    }

    @Override
    public Scene2 getScene()
    {
        return m_scene;
    }

    @Override
    public UnitViewMode getViewMode()
    {
        return m_viewMode;
    }

    @Override
    public UnitGridPage getGridPage()
    {
        return null;
    }

    public View getDeleteButton()
    {
        return m_deleteButton;
    }

    @Override
    public Casa getCasa()
    {
        return m_activity;
    }

    @Override
    public int getSelectedPosition()
    {
        return -1;
    }

    @Override
    public GridView getGrid()
    {
        return m_groupGrid;
    }

    @Override
    public void onClick(final View view)
    {
        // Acts only when touches are enabled, the view is bound and neither a double tap nor an
        // unconfirmed single tap is pending; otherwise it logs and clears m_doubleTapped.
        if (m_touchEnabled && m_rootView != null && !m_doubleTapped && !m_single)
        {
            CasaLog.info("click " + view);
            if (view.getId() == R.id.unit_delete || view.getId() == R.id.group_delete)
            {
                onDeleteClicked();
                return;
            }

            // Only clicks on the bound root, whose tag is this view, act below.
            if (view.getTag() == this)
            {
                if (m_isNodeView)
                {
                    // Node cells: a root in edit mode opens network setup; in multi-select mode a
                    // controllable network toggles its selection target; otherwise an unselected
                    // root becomes selected.
                    if (m_cellType == CellType.CellTypeRoot && m_viewMode == UnitViewMode.UnitViewModeEdit)
                    {
                        openNetworkSetup();
                    }
                    else if (m_node.getNetwork() != null && m_node.getNetwork().isControllable() && isMultiSelectMode())
                    {
                        getSelectionTarget(true).toggle();
                    }
                    else if (m_cellType == CellType.CellTypeRoot && !m_selected)
                    {
                        setSelected(true);
                    }
                    return;
                }

                switch (m_viewMode)
                {
                    // Normal mode: blocked units stop here; an unloaded fixture is loaded with the
                    // spinner shown, and a loaded one falls through to toggle.
                    case UnitViewModeNormal:
                        if (isBlocked())
                            return;
                        if (m_unit.getFixture().isLoaded())
                            break;
                        getCasa().getDomain().loadFixture(m_unit.getFixture(), null);
                        m_activityBar.setVisibility(View.VISIBLE);
                        return;

                    case UnitViewModeSelectMultiple:
                    case UnitViewModeSelectSingle:
                    case UnitViewModeSelectMultipleFromRoot:
                        // Selection modes: the first click selects, and with a scene applies the
                        // unit's own state, passing no scene in SelectMultiple; a click on a
                        // selected, loaded unit toggles it.
                        if (m_selected)
                        {
                            if (m_unit.getFixture().isLoaded())
                                break;
                            return;
                        }
                        setSelected(true);
                        if (m_scene != null)
                        {
                            m_unit.applyState(m_unit.getState(), filterScene(m_scene));
                        }
                        return;

                    case UnitViewModeEdit:
                        showUnitSettings();
                        return;

                    default:
                        return;
                }
                m_unit.toggle();
            }
            return;
        }

        CasaLog.info("click cancelled " + view);
        m_doubleTapped = false;
    }

    @Override
    public boolean onDoubleTap(final MotionEvent ev)
    {
        CasaLog.info(this + "onDoubleTap");
        // Marks the double tap so the click the detector may still deliver is ignored.
        m_doubleTapped = true;
        m_single = false;
        m_longPress = false;
        if (m_rootView != null)
        {
            // A group double tap closes its open page or opens it.
            if (m_cellType == CellType.CellTypeGroup)
            {
                if (isGroupPageVisible())
                {
                    m_groupPage.closeGroup();
                }
                else
                {
                    openGroupPage();
                }
                return true;
            }
            if (m_cellType == CellType.CellTypeUnit)
            {
                // Units open their settings in normal and edit modes and toggle in
                // SelectMultipleFromRoot when loaded; other modes fall through to the superclass.
                if (m_viewMode == UnitViewMode.UnitViewModeNormal || m_viewMode == UnitViewMode.UnitViewModeEdit)
                {
                    showUnitSettings();
                    return true;
                }
                if (m_viewMode == UnitViewMode.UnitViewModeSelectMultipleFromRoot)
                {
                    CasaLog.info(this + "double selection");
                    if (m_unit.getFixture().isLoaded())
                    {
                        m_unit.toggle();
                    }
                    return true;
                }
            }
            else if (m_cellType == CellType.CellTypeRoot)
            {
                // A root with a scene opens as a group page; without one a 400 by 600 site page
                // lists the network's cells in the current mode.
                if (m_scene != null)
                {
                    openGroupPage();
                }
                else
                {
                    final UnitGridPage sitePage = (UnitGridPage)getCasa().getUi().showPage("SiteUnitGridPage",
                                    UnitGridPage.class, true, true, getPageParent(), m_rootView, PopupFragment.createRect(400, 600));
                    sitePage.setNetworkSite(m_node.getNetwork(), null, null);
                    sitePage.setViewModeValue(m_viewMode);
                    sitePage.setCallbacks(m_sceneFilter);
                }
                return true;
            }
        }
        return super.onDoubleTap(ev);
    }

    @Override
    public boolean onDrag(final View view, final DragEvent event)
    {
        // Unpacks the event so handleDrag can be called with explicit values.
        return handleDrag(view, event, event.getAction(), event.getX(), event.getY(), event.getResult());
    }

    @Override
    public boolean onLongClick(final View view)
    {
        // Needs a pending long press and clears it, so one press opens at most one sheet.
        if (m_touchEnabled && m_longPress && m_rootView != null)
        {
            m_longPress = false;
            CasaLog.info("long click " + view + " tag=" + view.getTag());
            if (view.getTag() == this)
            {
                if (m_isNodeView)
                {
                    // Node cells open the device sheet for their selection target in multi-select
                    // mode on a controllable network; otherwise they decline.
                    if (isMultiSelectMode())
                    {
                        final UnitState state = getSelectionTarget(true);
                        if (m_node.getNetwork().isControllable())
                        {
                            getCasa().getUi().openDevice(state, true, null);
                            return true;
                        }
                    }
                    return false;
                }

                // Blocked units consume the long click without opening anything.
                if (isBlocked())
                    return true;

                // Normal and SelectMultipleFromRoot proceed; SelectMultiple and SelectSingle need
                // the unit selected; other modes decline.
                switch (m_viewMode)
                {
                    case UnitViewModeNormal:
                    case UnitViewModeSelectMultipleFromRoot:
                        break;
                    case UnitViewModeSelectMultiple:
                    case UnitViewModeSelectSingle:
                        if (!m_selected)
                            return false;
                        break;
                    default:
                        return false;
                }

                if (m_unit != null && m_unit.isOnline())
                {
                    getCasa().getUi().openDevice(m_unit, true, null);
                    return true;
                }
            }
            return false;
        }

        CasaLog.info("long click cancelled " + view);
        m_longPress = false;
        return false;
    }

    @Override
    public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY)
    {
        // Ignored while not interactive, scroll-locked, unbound or while the UI reports busy.
        if (m_interactive && !m_scrollLock && m_rootView != null && !getCasa().getUi().isBusy())
        {
            // The first scroll over an open group page goes to the superclass once per gesture.
            if (isGroupPageVisible() && m_firstScroll)
            {
                m_firstScroll = false;
                return super.onScroll(e1, e2, distanceX, distanceY);
            }

            m_longPress = false;

            final UnitState state;
            final DimmerView slider;
            if (m_isNodeView)
            {
                // Edit mode turns a scroll into dragging the cell.
                if (m_viewMode == UnitViewMode.UnitViewModeEdit)
                {
                    startDragging();
                    return true;
                }
                if (!isMultiSelectMode() || m_node == null || !m_node.getNetwork().isControllable())
                {
                    return super.onScroll(e1, e2, distanceX, distanceY);
                }
                state = getSelectionTarget(true);
                // allUnitsReady returns true when none of the target units is online, including an
                // empty list; the scroll then opens no slider.
                if (allUnitsReady(state.getUnits()))
                {
                    return false;
                }
                // Disabling touches routes later moves in onTouch straight to the slider; the
                // sheet first sees the down event e1 and then the current e2.
                m_touchEnabled = false;
                m_slider = getCasa().getUi().obtainSheet();
                m_slider.handleMotion(state, e1);
                slider = m_slider;
            }
            else
            {
                switch (m_viewMode)
                {
                    // Unselected units in these modes pass the scroll on; selected ones fall
                    // through to the slider.
                    case UnitViewModeSelectMultiple:
                    case UnitViewModeSelectSingle:
                        if (!m_selected)
                        {
                            return super.onScroll(e1, e2, distanceX, distanceY);
                        }
                        // fall through
                    case UnitViewModeNormal:
                    case UnitViewModeSelectMultipleFromRoot:
                        if (isBlocked())
                        {
                            return false;
                        }
                        if (m_unit != null && m_unit.isOnline())
                        {
                            m_touchEnabled = false;
                            m_slider = getCasa().getUi().obtainSheet();
                            m_slider.handleMotion(m_unit, e1);
                            slider = m_slider;
                            state = m_unit;
                            break;
                        }
                        return super.onScroll(e1, e2, distanceX, distanceY);

                    case UnitViewModeEdit:
                        startDragging();
                        return true;

                    default:
                        return super.onScroll(e1, e2, distanceX, distanceY);
                }
            }
            slider.handleMotion(state, e2);
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent event)
    {
        // The touched view is used for intercept requests when it is a ViewGroup, e.g. the nested
        // grid.
        ViewGroup rootView = m_rootView;
        if (rootView == null)
            return false;

        if (view instanceof ViewGroup)
            rootView = (ViewGroup)view;

        // On down the parent is asked not to intercept, so the grid does not steal the gesture,
        // and a long press is armed.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            m_firstScroll = isGroupPageVisible();
            rootView.requestDisallowInterceptTouchEvent(true);
            m_longPress = true;
            m_doubleTapped = false;
        }

        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            rootView.requestDisallowInterceptTouchEvent(false);
            m_longPress = false;
        }

        // Cancel closes any open slider and restores touches; m_single takes the old double-tap
        // state before the detector sees the cancel.
        if (event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            rootView.requestDisallowInterceptTouchEvent(false);
            m_longPress = false;
            m_single = m_doubleTapped;
            m_doubleTapped = false;
            if (m_slider != null)
            {
                m_touchEnabled = true;
                getCasa().getUi().closeSheet();
                m_slider = null;
            }
            final GestureDetector detector = m_gestureDetector;
            return detector != null && detector.onTouchEvent(event);
        }

        // While a slider is open, moves go to it directly using the cached unit list
        // (getSelectionTarget(false)), and up or pointer-up closes it.
        if (!m_touchEnabled && m_slider != null)
        {
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_POINTER_UP)
            {
                m_touchEnabled = true;
                m_longPress = false;
                getCasa().getUi().closeSheet();
                m_slider = null;
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE)
            {
                m_slider.handleMotion(getSelectionTarget(false), event);
                return true;
            }
        }

        final GestureDetector detector = m_gestureDetector;
        return detector != null && detector.onTouchEvent(event);
    }

    @Override
    public void onFixtureLoaded(final Fixture oldFixture)
    {
        if (m_rootView != null && m_unit != null)
        {
            // Reacts when either the unit's fixture or its override has loaded.
            if (oldFixture == m_unit.getFixture() || oldFixture == m_unit.getOverride())
            {
                updateIcon();
                if (!UiUtils.isEqual((Object)m_nameLabel.getText().toString(), (Object)m_unit.name()))
                {
                    m_nameLabel.setText(m_unit.name());
                }
                refreshAfterChange();
            }
        }
    }

    @Override
    public void onUnitChanged(final Unit unit)
    {
        CasaLog.info(this + "unitWasChanged");
        // The slider is dismissed first; the redraw is skipped while touches are disabled.
        dismissSlider();
        if (m_rootView != null && unit == m_unit && m_touchEnabled)
        {
            m_nameLabel.setText(m_unit.name());
            updateIcon();
            refreshAfterChange();
        }
    }

    @Override
    public void onUnitPendingChanged(final Unit unit)
    {
        if (m_rootView != null && unit == m_unit)
        {
            refreshAfterChange();
        }
    }

    @Override
    public void onUnitRemoved(final Unit unit)
    {
        if (m_rootView != null && unit == m_unit)
        {
            // Cancels this view's event subscription once its unit is gone.
            getCasa().getDomain().cancelEvent(this);
        }
    }

    @Override
    public void onUnitStateChanged(final Unit unit)
    {
        if (m_rootView != null)
        {
            // Unit cells react to their own unit; node cells to any unit in m_units.
            if (unit != m_unit && (!m_isNodeView || m_units == null || !m_units.contains(unit)))
            {
                return;
            }

            refreshAfterChange();
        }
    }

    @Override
    public void onNetworkChanged(final Network2 network)
    {
        // Only root cells of that network redraw their icon.
        if (m_rootView != null && m_node != null && m_node.getNetwork() == network && m_cellType == CellType.CellTypeRoot)
        {
            updateIcon();
        }
    }

    @Override
    public void onUnlimitedAccessAuthorized(final Network2 network)
    {
        refreshAfterChange();
    }

    @Override
    public void onNearbyUnitsChanged(final Network2 network)
    {
        // Only the nearby cell of that network refreshes; refreshAfterChange checks the binding.
        if (m_node != null && m_node.getNetwork() == network && m_cellType == CellType.CellTypeNearbyUnits)
        {
            refreshAfterChange();
        }
    }

    @Override
    public void onSceneChanged(final Scene2 scene)
    {
        if (m_rootView != null && m_scene == scene)
        {
            // The all-units cell in SelectMultiple reloads the scene members before redrawing.
            if (m_cellType == CellType.CellTypeAllUnits && m_viewMode == UnitViewMode.UnitViewModeSelectMultiple)
            {
                m_units = m_scene.getMemberFixtures();
            }
            refreshAfterChange();
            if (m_parentPage != null)
            {
                // The parent page's navigation is updated when its scene page reports
                // registration.
                if (m_parentPage.getScenePage() != null && m_parentPage.getScenePage().registerFragment())
                    m_parentPage.updateNavigation(false);
            }
        }
    }

    private void refreshAfterChange()
    {
        dismissSlider();
        // Skipped while touches are disabled, a long press is pending or the help overlay is
        // shown; otherwise the redraw is animated.
        if (m_rootView != null && m_touchEnabled && !m_longPress && getCasa().getUi().getHelpOverlay() == null) updateView(true);
    }

    private void detachAdapter(final boolean release)
    {
        // release true frees the adapter, false only pauses its views; the grid is then emptied,
        // hidden and forgotten together with the group page.
        if (m_groupGrid != null)
        {
            final UnitGridAdapter adapter = (UnitGridAdapter)m_groupGrid.getAdapter();
            if (adapter != null)
            {
                if (release)
                {
                    adapter.release();
                }
                else 
                {
                    adapter.onPauseViews();
                }
            }
            m_groupGrid.setAdapter(null);
            m_groupGrid.invalidateViews();
            m_groupGrid.setVisibility(View.GONE);
            m_groupGrid = null;
            m_groupPage = null;
        }  
    }

    /**
     * Binds this object to a possibly recycled root view and a cell, looks up its widgets and
     * rebinds fully only when node, view, mode, scene, selection, listener, children or a group's
     * name changed; otherwise it only refreshes the delete button.
     */
    public void setNode(final Cell node, final ViewGroup rootView, final UnitViewMode viewMode, final Scene2 scene, final boolean selected, final DeviceChangeListener listener)
    {
        // The old root loses its tag so fromView no longer maps it here.
        if (m_rootView != null && m_rootView != rootView)
        {
            m_rootView.setTag(null);
            m_needsChildsUpdate = true;
        }
        
        if (rootView != null && node != null)
        {
            rootView.setTag(this);
            m_rootView = rootView;
            m_wasShown = false;
            m_currentChild.clear();
            // A mode change alone also forces the children to be rebuilt.
            m_needsChildsUpdate = m_needsChildsUpdate || (viewMode != m_viewMode); // otherwise unchanged
            m_interactive = false;
            m_touchEnabled = true;
            m_longPress = false;

            m_cellType = node.getCellType();
            m_unit = null;

            if (m_cellType == CellType.CellTypeUnit)
                m_unit = node.getUnit();

            m_isNodeView = (m_cellType != CellType.CellTypeUnit);

            final List<Unit> prevUnits = m_units;
            if (m_isNodeView)
            {
                if (m_cellType == CellType.CellTypeGroup)
                    m_units = node.collectUnits();
                else
                    if (scene != null && m_cellType == CellType.CellTypeAllUnits)
                    m_units = scene.getMemberFixtures();
                else
                    m_units = node.getNetwork().getAllUnits();
            }
            else
            {
                // A unit cell without a unit returns right after tagging the root, before any
                // widget lookup.
                if (m_unit == null)
                    return;

                m_units = new ArrayList<Unit>();
                m_units.add(m_unit);

                // Unit cells rejected by the scene filter are restricted.
                m_restricted = m_sceneFilter != null && !m_sceneFilter.accept(node); 
            }

            // In SelectSingle a group's children are rebuilt when it is selected and contains the
            // parent page's unit, or when it is used in the parent page's scene, which also clears
            // the parent's previous unit.
            if (!m_needsChildsUpdate && m_cellType == CellType.CellTypeGroup && viewMode == UnitViewMode.UnitViewModeSelectSingle)
            {
                if (selected)
                {
                    if (node.findByUnit(m_parentPage.getUnit()) != null)
                        m_needsChildsUpdate = true;
                }

                if (!m_needsChildsUpdate && UnitGridPage.isUsedInScene(node, m_parentPage.getScene()))
                {
                    m_parentPage.clearPreviousUnit();
                    m_needsChildsUpdate = true;
                }
            }

            // In SelectMultiple with a scene, a change in the group's scene-filtered units forces
            // a rebuild.
            if (m_cellType == CellType.CellTypeGroup && viewMode == UnitViewMode.UnitViewModeSelectMultiple && scene != null)
            {
                final List<Unit> selectedUnits = UnitGridPage.filterUnits(node, scene);
                if (!m_needsChildsUpdate && !sameUnits(m_lastSelected, selectedUnits))
                {
                    m_needsChildsUpdate = true;
                }
                m_lastSelected = selectedUnits;
            }

            if (!m_needsChildsUpdate && !sameUnits(prevUnits, m_units))
            {
                m_needsChildsUpdate = true;
            }

            m_groupCell = findChildView(rootView, R.id.group_cell, m_groupCell);
            // The unit cell and vertical container are looked up inside the root's second child.
            m_unitCell = findChildView((ViewGroup)rootView.getChildAt(1), R.id.unit_cell, m_unitCell);
            m_iconView = findChildView(m_unitCell, R.id.unit_image, m_iconView);
            
            // Without a parent page a rounded icon gets an ImageLayoutListener.
            if (m_parentPage == null && m_iconView instanceof RoundedImageView)
            {
                m_iconView.addOnLayoutChangeListener(new ImageLayoutListener(this));
            }

            m_nameLabel = findChildView(rootView, R.id.unit_label, m_nameLabel);
            nearCountLabel = findChildView(m_unitCell, R.id.nearCount, nearCountLabel);
            m_levelBar = findChildView(rootView, R.id.unit_level, m_levelBar);

            // Recreated for the current level bar with a 0..100 range; animateLevels resets its
            // target.
            m_progressAnimator = ObjectAnimator.ofObject(m_levelBar, "progress", new IntEvaluator(), 0, 100);

            m_dotsLayout = findChildView(rootView, R.id.unit_dots, m_dotsLayout);            

            m_activationHolder = findChildView(m_unitCell, R.id.unit_activation_holder, m_activationHolder);
            m_activationLabel = findChildView(m_activationHolder, R.id.unit_activation, m_activationLabel);

            m_automationIcon = findChildView(m_unitCell, R.id.unit_automation, m_automationIcon);
            m_activityBar = findChildView(m_unitCell, R.id.unit_activity, m_activityBar);
              
            m_deleteButton = findChildView((m_cellType == CellType.CellTypeGroup) ? m_groupCell: m_unitCell, 
                                           (m_cellType == CellType.CellTypeGroup) ? R.id.group_delete: R.id.unit_delete,
                                           m_deleteButton);           
            m_verticalContainer = findChildView((ViewGroup)m_rootView.getChildAt(1), R.id.vertical_container,
                                                m_verticalContainer);
            m_verticalBar = findChildView((ViewGroup)m_verticalContainer, R.id.vertical_bar, m_verticalBar);
            m_verticalPin = findChildView((ViewGroup)m_verticalContainer, R.id.vertical_pin, m_verticalPin);

            m_pinAnimator = ObjectAnimator.ofObject(m_verticalPin, "Y", new FloatEvaluator(), 0);

            // Nothing changed -> nothing to do
            if (node == m_node && rootView == m_rootView
                && viewMode == m_viewMode
                && scene == m_scene && selected == m_selected
                && m_deviceChangeListener == listener && !m_needsChildsUpdate
                // compare the text for groups to re-bind the view for recycle if the label has changed
                && (m_cellType != CellType.CellTypeGroup ||
                        m_nameLabel.getText().toString().equals(node.name())))
            {
                refreshIfNeeded();
                return;
            }
            else
            {
                // Unbinding before subscribing cancels the old subscription, so the view listens
                // only for the new cell's events.
                m_single = false;
                m_node = node;
                m_viewMode = viewMode;
                m_scene = scene;
                m_selected = selected;
                m_deviceChangeListener = listener;

                if (m_rootView != null)
                {
                    unbind();
                    subscribeEvents();
                    refresh();
                }
            }
        }
    }

    private boolean allUnitsReady(final List<Unit> units)
    {
        // Returns false as soon as one unit is online.
        for (final Unit unit : units)
        {
            if (unit.isOnline()) return false;
        }
        return true;
    }

    final void requestFirmwareUpgrade(final Network2 network)
    {
        // Only networks of the extended firmware grade proceed.
        if (network == null || network.getFirmwareGrade() != FirmwareGrade.FirmwareGradeExtended)
            return;

        final KeyStore keyStore = network.getKeyManager().getKeyStore();
        // The key store is regenerated before the updater starts; SiteKeysUpdateListener receives
        // the result.
        keyStore.regenerate();

        final SiteKeysUpdateListener gatewayUpdatedCallback = new SiteKeysUpdateListener(this);

        final NetworkUpdater autoFirmwareUpdater = new NetworkUpdater(network, null, keyStore,
                gatewayUpdatedCallback);

        autoFirmwareUpdater.start();
    }

    private UnitState getSelectionTarget(final boolean fetchUnits)
    {
        // Units target themselves and the nearby cell its cache helper. Other cells target the
        // selected units, then the scene members in this network for all-units, then the group
        // itself or the network.
        switch (m_node.getCellType())
        {
            case CellTypeUnit:
                return m_unit;

            case CellTypeNearbyUnits:
                return m_node.getNetwork().getCacheHelper();

            default:
                {
                    // The reused m_cacheState is filled with the selectable child units, except in
                    // SelectMultipleFromRoot.
                    if (m_selected && m_viewMode != UnitViewMode.UnitViewModeSelectMultipleFromRoot)
                    {
                        m_cacheState.setUnits(collectUnits(fetchUnits));
                        return m_cacheState;
                    }
                    if (m_scene != null && m_cellType == CellType.CellTypeAllUnits)
                    {
                        m_cacheState.setUnits(filterByNetwork(m_scene.getMemberFixtures()));
                        return m_cacheState;
                    }
                    if (m_cellType != CellType.CellTypeAllUnits && m_cellType != CellType.CellTypeRoot)
                        return m_node;
                    return m_node.getNetwork();
                }
        }
    }

    private List<Unit> filterByNetwork(final List<Unit> units)
    {
        // Keeps the units owned by this cell's network; without a node or network the input list
        // is returned as is.
        if (m_node != null && m_node.getNetwork() != null)
        {
            final List<Unit> filtered = new ArrayList<Unit>();
            for (final Unit unit : units)
            {
                if (unit.getOwner() == m_node.getNetwork())
                {
                    filtered.add(unit);
                }
            }
            return filtered;
        }

        return units;
    }

    private Scene2 filterScene(final Scene2 scene)
    {
        // In SelectMultiple the scene is not passed on to applyState.
        if (m_viewMode == UnitViewMode.UnitViewModeSelectMultiple)
        {
            return null;
        }

        return scene;
    }

    private List<Unit> collectUnits(final boolean fetchDevices)
    {
        // With fetchDevices false the cached list is reused; otherwise it is rebuilt and cached.
        if (!fetchDevices && m_selectedUnits != null)
        {
            return m_selectedUnits;
        }

        final List<Unit> units = new ArrayList<Unit>();

        // Collects selectable units from direct children and from one level of subgroups; a root
        // with unit A and group G of B and C gives A, B, C. Deeper units are not collected, and
        // without a parent page nothing is.
        if (m_cellType == CellType.CellTypeGroup || m_cellType == CellType.CellTypeRoot)
        {
            final List<Cell> copyChildList = m_node.copyChildList();
            for (final Cell cell : copyChildList)
            {
                switch (cell.getCellType())
                {
                case CellTypeUnit:
                {
                    if (m_parentPage != null && m_parentPage.isCellSelectable(cell))
                    {
                        units.add(cell.getUnit());
                    }
                }
                    break;
                case CellTypeGroup:
                {
                    final List<Cell> copyChildList2 = cell.copyChildList();
                    for (final Cell cell2 : copyChildList2)
                    {
                        if (cell2.getCellType() == CellType.CellTypeUnit)
                        {
                            if (m_parentPage != null && m_parentPage.isCellSelectable(cell2))
                            {
                                units.add(cell2.getUnit());
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
                }
            }
        }
        m_selectedUnits = units;
        return units;
    }

    private void setSelected(final boolean selected)
    {
        // Node cells change only in SelectMultiple with a scene and a listener: each target unit
        // is reported, the delete button follows, and a scene change is signalled.
        if (m_rootView  == null)
            return;
        
        if (m_isNodeView)
        {
            if (m_viewMode == UnitViewMode.UnitViewModeSelectMultiple)
            {
                if (m_scene != null && m_deviceChangeListener != null)
                {
                    CasaLog.info(this + " setSelected " + selected);
                    final UnitState myState = getSelectionTarget(true);
                    final List<Unit> devices = myState.getUnits();
                    for (final Unit unit : devices)
                    {
                        if (selected)
                            m_deviceChangeListener.unitSelected(unit);
                        else
                            m_deviceChangeListener.unitDeselected(unit);
                    }
                    m_selected = selected;
                    if (selected)
                    {
                        showDeleteButton();
                    }
                    else
                    {
                        hideDeleteButton();
                    }
                    getCasa().getDomain().dispatchSignal(EventType.sceneWasChanged, m_scene);

                    refreshAfterChange();
                }
            }
        }
        else
        {
            // Unit cells always store the flag; the selection modes also set alpha and
            // interactivity, notify the listener, show or hide the button and signal a scene
            // change.
            m_selected = selected;

            if (m_viewMode == UnitViewMode.UnitViewModeSelectSingle
                || m_viewMode == UnitViewMode.UnitViewModeSelectMultiple
                || m_viewMode == UnitViewMode.UnitViewModeSelectMultipleFromRoot)
            {
                m_rootView.setAlpha(m_selected? 1f: 0.33f);
                // The status line is brought forward when visible and the release string starts
                // with the character 5.
                if (m_activationHolder.getVisibility() == View.VISIBLE && Build.VERSION.RELEASE.startsWith("5"))
                {
                    // Bring the activation holder to the front, Lollipop only
                    m_activationHolder.bringToFront();
                }

                if (selected)
                {
                    m_interactive = true;
                    if (m_deviceChangeListener != null && m_unit != null)
                    {
                        m_deviceChangeListener.unitSelected(m_unit);
                    }
                    
                    if (m_viewMode == UnitViewMode.UnitViewModeSelectMultiple
                        || m_viewMode == UnitViewMode.UnitViewModeSelectMultipleFromRoot)
                    {
                        showDeleteButton();
                    }
                }
                else
                {
                    m_interactive = false;

                    if (m_deviceChangeListener != null && m_unit != null)
                    {
                        m_deviceChangeListener.unitDeselected(m_unit);
                    }

                    if (m_viewMode == UnitViewMode.UnitViewModeSelectMultiple
                          || m_viewMode == UnitViewMode.UnitViewModeSelectMultipleFromRoot)
                    {
                      hideDeleteButton();
                    }
                }

                if (m_scene != null)
                {
                    getCasa().getDomain().dispatchSignal(EventType.sceneWasChanged, m_scene);
                }
            }
        }
    }

    private void setAutomationVisibility(final int visibility, final int automationIcon)
    {
        // Visibility is applied first; the tint is set only when the icon becomes visible.
        m_automationIcon.setVisibility(visibility);
        if (visibility == View.VISIBLE)
        {
            m_wasShown = true;
            final int defColor = m_node.getParent().getCellType() == CellType.CellTypeGroup ? R.color.grouplabelcolor
                : R.color.itemlabelcolor;
            UiUtils.setTintedIcon(getCasa(), m_automationIcon, automationIcon, defColor);
        }
        
        final ViewGroup vg = (ViewGroup)m_automationIcon.getParent();
        if (!m_currentChild.contains(vg))
        {
            m_currentChild.add(vg);
        }
    }
    
    void updateNearCount(final float alpha)
    {
        // Root cells count online units in normal and edit modes and the scene's units of this
        // network in SelectMultiple, selecting the root when that count is positive; other modes
        // give 0. The nearby cell counts the cache helper's units.
        if ((m_cellType == CellType.CellTypeNearbyUnits || m_cellType == CellType.CellTypeRoot) && nearCountLabel != null && m_rootView != null)
        {
            int count = 0;

            if (m_cellType == CellType.CellTypeRoot)
            { 
                switch (m_viewMode)
                {
                case UnitViewModeNormal:
                case UnitViewModeEdit:
                    count = m_node.getNetwork().countOnlineUnits(true);   
                    break;
                
                case UnitViewModeSelectMultiple:
                    if (m_scene != null)
                        count = m_scene.getSceneCount(m_node.getNetwork());
                    
                    m_selected = (count > 0);
                    break;

                default:
                    break;
                }
            }
            else
            {
                count = m_node.getNetwork().getCacheHelper().getUnits().size();
            }
            
            // A count of 0 gives an empty text; 7 gives "7".
            String text = "";
            if (count > 0)
            {
                text = "" + count;
            }
            if (!text.equals(m_nearCount))
            {
                nearCountLabel.setText(text);
                m_nearCount = text;
            }

            // Root cells hide an empty count; nearby cells dim the bubble background to 64 of 255
            // when alpha is 0.
            if (m_cellType == CellType.CellTypeRoot)
            {
                // Hide count if no units found.
                nearCountLabel.setVisibility(m_nearCount.length() > 0? View.VISIBLE: View.GONE);
            }
            else
            {
                final GradientDrawable gd = (GradientDrawable)nearCountLabel.getBackground();
                if (gd != null)
                {
                    gd.setAlpha(alpha > 0 ? 255: 64);
                }
            }
        }
    }

    /**
     * Updates the delete button and, for single selection, the group grid.
     */
    private void refreshIfNeeded()
    {
        // Redraws the delete button and, in SelectSingle, the nested grid's cells.
        if (m_rootView == null)
            return;

        updateDeleteButton();
        
        if (m_groupGrid != null 
            && m_viewMode == UnitViewMode.UnitViewModeSelectSingle)
        {
            final BaseAdapter adapter = (BaseAdapter) m_groupGrid.getAdapter();
            
            if (adapter != null)
            {
                m_groupGrid.invalidateViews();
            }
        }
    }

    public void release()
    {
        // Does nothing while a group page is open, so this view stays bound.
        if (m_groupPage != null)
            return;

        // Adapter views are paused and the subscription cancelled before the references are
        // dropped; m_groupGrid is kept until detachAdapter(true) releases the adapter at the end.
        releaseAdapter();
        unbind();
        m_unit = null;
        m_node = null;
        m_rootView = null;
        m_deviceChangeListener = null;
        m_selected = false;
        m_iconView = null;
        m_nameLabel = null;
        m_levelBar = null;
        m_dotsLayout = null;
        m_activationLabel = null;
        m_activationHolder = null;
        m_automationIcon = null;
        m_activityBar = null;
        m_deleteButton = null;
        m_gestureDetector = null;
        m_slider = null;
        m_scene = null;
        m_units = null;
        m_isNodeView = false;
        m_parentGrid = null;
        m_parentPage = null;
        nearCountLabel = null;
        m_needsChildsUpdate = false;
        m_nearCount = null;
        m_groupCell = null;
        m_unitCell = null;
        m_currentChild.clear();
        detachAdapter(true);
    }

    public void unbind()
    {
        // Cancels this view's domain events and unregisters the nested adapter, leaving the
        // widgets bound.
        getCasa().getDomain().cancelEvent(this);
        if (m_groupGrid != null)
        {
            final UnitGridAdapter adapter = (UnitGridAdapter)m_groupGrid.getAdapter();
            if (adapter != null)
                adapter.unregister();
        }
    }
    
    public void refreshAll()
    {
        // Resubscribes, redraws without animation and tells the nested adapter its views are
        // built.
        subscribeEvents();
        updateView(false);
        if (m_groupGrid != null)
        {
            final UnitGridAdapter adapter = (UnitGridAdapter)m_groupGrid.getAdapter();
            if (adapter != null)
            {
                adapter.onViewsBuilt();
            }
        }        
    }

    private void subscribeEvents()
    {        
        // Builds the items to watch and a bitmask with the bit at each wanted EventType's ordinal;
        // an event with ordinal 3 would set bit 8. Unit cells watch the unit, its fixture,
        // override and owner, plus the scene when set.
        final List<Object> items = new ArrayList<Object>();
        long events = 0;
        if (m_unit != null)
        {            
            items.add(m_unit);
            events |= (1 << EventType.unitStateWasChanged.ordinal());            
            events |= (1 << EventType.unitWasChanged.ordinal());
            events |= (1 << EventType.unitPendingWasChanged.ordinal());            
            events |= (1 << EventType.unitWasRemoved.ordinal());
            items.add(m_unit.getFixture());
            items.add(m_unit.getOverride());
            events |= (1 << EventType.fixtureWasLoaded.ordinal());            
            items.add(m_unit.getOwner()); // for access right changes
            events |= (1 << EventType.unlimitedAccessWasAuthorized.ordinal());
            if (m_scene != null)
            {
                items.add(m_scene);
                events |= (1 << EventType.sceneWasChanged.ordinal());
            }
        }
        // All-units watches scene changes with a scene, otherwise unit state changes without
        // adding an item.
        if (m_cellType == CellType.CellTypeAllUnits)
        {
            if (m_scene != null)
            {
                items.add(m_scene);
                events |= (1 << EventType.sceneWasChanged.ordinal());
            }
            else
            {
                events |= (1 << EventType.unitStateWasChanged.ordinal());            
            }
        }
        if (m_cellType == CellType.CellTypeNearbyUnits)
        {                
            events |= (1 << EventType.nearbyUnitsChanged.ordinal());
            events |= (1 << EventType.unitStateWasChanged.ordinal());            
        }
        if (m_cellType == CellType.CellTypeRoot)
        {                
            events |= (1 << EventType.unitStateWasChanged.ordinal());            
            events |= (1 << EventType.networkWasChanged.ordinal());
            if (m_scene != null)
            {
                items.add(m_scene);
                events |= (1 << EventType.sceneWasChanged.ordinal());
            }
        }
        
        final Object[] itemArray = items.toArray();
        // Registers the items and mask for delayed dispatch to this view; setViewMode,
        // updateDeleteButton and refreshAll call it again.
        getCasa().getDomain().dispatchEventDelayed(this, itemArray, events);                
    }
    
    public UnitGridPage getParentPage()
    {
        return m_parentPage;
    }

    public boolean isWasShown()
    {
        return this.m_wasShown;
    }

    public List<ViewGroup> getChildsCells()
    {
        // Returns the live list, not a copy.
        return this.m_currentChild;
    }

    public List<UnitView> getChildViews()
    {
        if (m_groupGrid != null)
        {
            final UnitGridAdapter adapter = (UnitGridAdapter)m_groupGrid.getAdapter();
                
            if (adapter != null)
            {
                return adapter.getUnitViews();
            }
        }
        return null;
    }

    public ViewGroup getRootView()
    {
        return m_rootView;
    }
    
    @Override
    protected void finalize() throws Throwable
    {
        // Cancels the event subscription if the object is collected while still registered.
        getCasa().getDomain().cancelEvent(this);
        super.finalize();
    }

    @Override
    public String toString()
    {
        // Used as a log prefix: all-units and nearby give their kind and hash, other cells add the
        // display name.
        final StringBuilder sb = new StringBuilder();

        if (m_isNodeView)
        {
            if (m_cellType == CellType.CellTypeAllUnits || m_cellType == CellType.CellTypeNearbyUnits)
            {
                sb.append(m_cellType == CellType.CellTypeAllUnits ? "AllUnitsView(" : "NearestView(");
                sb.append(hashCode());
                sb.append("): ");
                return sb.toString();
            }
            else
                if (m_cellType == CellType.CellTypeGroup)
                sb.append("Group(");
            else
                if (m_cellType == CellType.CellTypeRoot)
                sb.append("Network(");
            else
                sb.append("UnitView(");            
        }
        else
        {
            sb.append("UnitView(");
        }
        sb.append(hashCode());
        sb.append(", ");
        sb.append(getDisplayName());
        sb.append("): ");

        return sb.toString();
    }

    public void releaseAdapter()
    {
        if (m_groupGrid != null)
        {
            // Pauses the adapter's views but keeps the adapter and grid attached.
            final UnitGridAdapter groupAdapter = (UnitGridAdapter)m_groupGrid.getAdapter();
            if (null != groupAdapter)
            {                
                groupAdapter.onPauseViews();
            }
        }
    }
}
