/*
 * Shows the child cells of a network's root, a site's scene list or one group as a grid page, and
 * runs its modes: normal, edit, single selection, scene selection and grouping from the root.
 * setNetworkSite or setScene picks the cell and which pseudo cells are visible; createChildView
 * inflates the grid or an empty page, and onSetup then wires the adapter, spacing, touch and drag
 * listeners and the action bar. A group page keeps the page that opened it in parentPage and
 * forwards selections, mode changes and redraws to it, and grouping reads the root page's
 * selectedCells. Domain callbacks and drag events redraw the grid, move cells, or drop the page
 * from navigation so it is rebuilt.
 */
package veldenia.ambi.pages;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.model.AccessRole;
import veldenia.ambi.model.DeviceVariants;
import veldenia.ambi.model.Cell;
import veldenia.ambi.model.CellType;
import veldenia.ambi.model.EventType;
import veldenia.ambi.model.FirmwareGrade;
import veldenia.ambi.model.Fixture;
import veldenia.ambi.model.KeyStore;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Scene2;
import veldenia.ambi.model.Site;
import veldenia.ambi.model.Unit;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UnitGridPage extends PopupFragment implements View.OnClickListener, DeviceChangeListener, View.OnDragListener, UnitViewHost, FragmentHost, Refreshable {
    /**
     * Current mode, which decides toolbar buttons, help items and cell behaviour; setViewModeValue
     * sets any mode from outside, while setViewMode only acts when the page is already grouping
     * from the root.
     */
    UnitViewMode viewMode = UnitViewMode.UnitViewModeNormal;
    /**
     * Cells picked while grouping. The toolbar count and groupSelectedCells read the root page's
     * list; a group page fills its own list from the parent's picks that are among its items and
     * uses it only for the plus/minus toggle.
     */
    private final List<Cell> selectedCells = new ArrayList<>();
    /**
     * Whether getItems shows the all-units pseudo cell; always false for a site, otherwise derived
     * from the mode in setViewModeValue.
     */
    private boolean allUnitsVisible;
    /**
     * Whether getItems shows the nearby-units pseudo cell; set only in normal mode without a site,
     * cleared by setNetworkSite for sites and groups.
     */
    private boolean nearbyUnitsVisible;
    /**
     * Grid position under an ongoing drag, -1 when none; reset when a drag starts or enters and
     * copied from lastDragPosition whenever autoScrollGrid returns a position of 0 or more.
     */
    private int selectedPosition = -1;
    /**
     * Set when a cell dragged on a group page is released or leaves near the page edge or over the
     * name field; ACTION_DRAG_ENDED then moves that cell out of the group and clears the flag.
     */
    private boolean dragEdgeTriggered;
    /**
     * Value returned by autoScrollGrid, handed back to it on the next drag event; -1 means no
     * position yet.
     */
    private int lastDragPosition = -1;
    /**
     * Last x seen in ACTION_DRAG_LOCATION, used in place of an exit event whose x is reported as
     * 0.
     */
    private float dragStartX;
    /**
     * Fragment shown on top of this page; while it is set, onDestroy keeps the page's state
     * instead of resetting it.
     */
    private androidx.fragment.app.Fragment attachedFragment;
    /**
     * Grid position the drag was over at the previous event, -1 when none; it lets onDrag send an
     * exit to the old cell view before an enter reaches the new one.
     */
    private int downPosition = -1;
    /**
     * Cell whose children fill the grid; its type tells a root, site list or group page apart.
     */
    Cell cell;
    private Scene2 scene;
    /**
     * Unit chosen in single selection; setViewModeValue clears it on return to normal mode.
     */
    private Unit selectedUnit;
    /**
     * Set when the page had to be rebuilt but was not on top of the stack; updateNavigation then
     * forces a rebuild and createChildView or onSetup clears it.
     */
    private boolean needsRebuild;
    private boolean destroyed;
    /**
     * Grid layout kept across createChildView calls so it can be reattached; onSetup treats any
     * other current view as stale and drops the page.
     */
    private View pageView;
    Site site;
    EditText nameEdit;
    UnitView activeItem;
    Network2 network;
    /**
     * Listener told about selection changes; on a group page it is the grid page that opened the
     * group, and several methods cast it to UnitGridPage on that basis.
     */
    DeviceChangeListener parentPage;
    /**
     * Unit that was selected before the latest single selection, exposed through getPreviousUnit.
     */
    private Unit previousUnit;
    private ScenePage scenePage;
    GridView gridView;
    private SceneFilter callbacks;
    UnitGridAdapter adapter;
    private View resumeButtonView;
    /**
     * Whether the resume button is currently in the main layout; showResumeButton only acts when
     * asked for the other state.
     */
    boolean resumeButtonShown;

    /**
     * Returns the units behind a cell that the scene uses: the cell's own unit, or for a group
     * each unit from collectUnitsDirect that passes isFixtureUsed. A null scene or cell, or any
     * other cell type, gives an empty list; a group of three units of which the scene uses two
     * yields those two in group order.
     */
    public static List<Unit> filterUnits(Cell cell, Scene2 scene) {
        ArrayList<Unit> units = new ArrayList<Unit>();
        if (scene != null && cell != null) {
            if (cell.getCellType() == CellType.CellTypeUnit) {
                if (scene.isFixtureUsed(cell.getUnit()))
                    units.add(cell.getUnit());
            } else if (cell.getCellType() == CellType.CellTypeGroup) {
                for (Unit unit : cell.collectUnitsDirect()) {
                    if (scene.isFixtureUsed(unit))
                        units.add(unit);
                }
            }
        }
        return units;
    }

    /**
     * Same test as filterUnits but stops at the first used unit, so a group counts as used when
     * any one of its direct units is in the scene; null inputs and other cell types give false.
     */
    static boolean isUsedInScene(Cell cell, Scene2 scene) {
        if (scene != null && cell != null) {
            if (cell.getCellType() == CellType.CellTypeUnit)
                return scene.isFixtureUsed(cell.getUnit());
            if (cell.getCellType() == CellType.CellTypeGroup) {
                for (Unit unit : cell.collectUnitsDirect()) {
                    if (scene.isFixtureUsed(unit))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Does nothing without a parent page; otherwise navigateTo handles the actual transition.
     */
    private void goBackToParent() {
        if (parentPage != null)
            navigateTo(parentPage);
    }

    /**
     * Repeats findViewWithTag until no view tagged with this class is found, so earlier copies of
     * the resume button are taken out before a new one is added.
     */
    private void removeTaggedViews(ViewGroup parent) {
        View v = null;
        do {
            v = parent.findViewWithTag(UnitGridPage.class);
            if (v != null)
                parent.removeView(v);
        } while(v != null);
    }

    /**
     * Leaves this page for page. A null target goes to the parent, and with no parent nothing
     * happens; a listener that is not a fragment, or a BigPhotoFragment, only dismisses this page;
     * any other fragment replaces this page in a committed transaction. Only the fragment branches
     * clear the parent host's attached fragment and cancel this page's event registration.
     */
    private void navigateTo(DeviceChangeListener page) {
        if (page == null)
            goBackToParent();
        else if (!(page instanceof androidx.fragment.app.Fragment)) {
            UiUtils.dismissPage(this.getCasa(), this.getParentPopup(), this);
        } else {
            if ((page instanceof BigPhotoFragment))
                UiUtils.dismissPage(this.getCasa(), this.getParentPopup(), this);
            else {
                androidx.fragment.app.FragmentTransaction trans = UiUtils.beginTransaction(this.getManager());
                UiUtils.replacePage(trans, this, (PopupFragment) page);
                trans.commit();
            }
            if (this.parentPage instanceof FragmentHost)
                ((FragmentHost)this.parentPage).setAttachedFragment(null);
            unregisterListener();
        }
    }

    /**
     * Contract the page relies on from its grid adapter: updateViews after each toolbar update,
     * release in clearViews, getUnitViews for view lookups and drag forwarding, unregister when
     * navigating away, onViewsBuilt at the end of onSetup and onPauseViews in onStop.
     */
    public abstract static class BaseUnitAdapter extends BaseAdapter {
        protected abstract void updateViews();

        public abstract void release();

        public abstract List<UnitView> getUnitViews();

        public abstract void unregister();

        public abstract void onViewsBuilt();

        public abstract void onPauseViews();
    }


    /**
     * Acts only while grouping from the root; in any other mode the call is ignored. A group page
     * opened from another grid closes itself and passes the new mode to that grid, so the root's
     * grid and toolbar are the ones updated. Otherwise the grid adapter is invalidated, each cell
     * view gets the new mode and the toolbar is rebuilt.
     */
    private void setViewMode(UnitViewMode newMode) {
        if (viewMode == UnitViewMode.UnitViewModeSelectMultipleFromRoot) {
            if (isGroupCell() && (parentPage instanceof UnitGridPage)) {
                closeGroup();
                ((UnitGridPage)parentPage).setViewMode(newMode);
                return;
            }
            viewMode = newMode;
            if (gridView != null) {
                ((BaseAdapter) gridView.getAdapter()).notifyDataSetInvalidated();
                gridView.invalidateViews();
            }
            if (adapter != null) {
                for (UnitView a : adapter.getUnitViews())
                    a.setViewMode(viewMode);
            }
            updateActionBar();
        }
    }

    public static UnitGridAdapter createAdapter(UnitViewHost host) {
            return new UnitGridAdapter(host);
    }

    /**
     * A site's role decides first; only without a site does the network's manager flag count, and
     * a page with neither cannot be edited.
     */
    private boolean canEdit() {
        if (site != null)
            return site.getRole().includes(AccessRole.RoleManager);
        if (network != null)
            return network.isManager();
        return false;
    }

    /**
     * Returns early when the page is hidden on a phone (tablets update hidden pages too) or when
     * there is no action bar helper.
     */
    final void updateActionBar() {
        if (!this.isVisible() && !this.getCasa().isTablet())
            return;
        PageActionBar toolbar = this.getActionBarHelper();
        if (toolbar == null)
            return;

        // Normal mode shows Edit only to editors and the Group button only to network managers, so
        // a site page never gets Group.
        if (this.viewMode == UnitViewMode.UnitViewModeNormal) {
            String rightCaption = null;
            String rightTag = null;
            UnitGridPage rightDelegate = null;
            boolean rightEnabled = false;
            if (this.canEdit()) {
                rightCaption = UiUtils.getString(this.getCasa(), R.string.btn_edit_android);
                rightTag = "edit";
                rightDelegate = this;
                rightEnabled = true;
            }
            toolbar.setRight(rightCaption, rightTag, null, rightDelegate, rightEnabled);

            if (this.network != null && this.network.isManager())
                toolbar.setLeft(UiUtils.getString(this.getCasa(), R.string.btn_group), "group", null, this, true);
            else
                toolbar.setLeft(null, null, null, null, false);
        }
        else if (this.viewMode == UnitViewMode.UnitViewModeEdit) {
            // The add button with an icon appears only on a site page not tied to a network,
            // matching the network picker that the "add" tag opens.
            toolbar.setRight(UiUtils.getString(this.getCasa(), R.string.btn_done_android),
                    "done", null, this, true);
            if (this.site != null && this.network == null) {
                Drawable leftIcon = UiUtils.getDrawable(this.getCasa(), R.drawable.icon_add);
                toolbar.setLeft("", "add", leftIcon, this, true);
            }
            else
                toolbar.setLeft(null, null, null, null, false);
        }
        else if (this.viewMode == UnitViewMode.UnitViewModeSelectSingle) {
            // A group page reads the chosen unit from its parent, cast to UnitGridPage; Done stays
            // disabled until some unit is chosen.
            boolean isSelected = (this.isGroupCell() ? ((UnitGridPage) this.parentPage).selectedUnit : this.selectedUnit) != null;

            toolbar.setTitle(UiUtils.getString(this.getCasa(), R.string.tab_lamps_selectionTitle));

            String leftCaption;
            // A tablet popup gets an empty Cancel caption while the "cancel" tag still works.
            if (this.getCasa().isTablet() && this.isPopup())
                leftCaption = "";
            else
                leftCaption = UiUtils.getString(this.getCasa(), R.string.btn_cancel);

            toolbar.setLeft(leftCaption, "cancel", null, this, true);
            toolbar.setRight(UiUtils.getString(this.getCasa(), R.string.btn_done_android),
                    "done", null, this, isSelected);
        }
        else if (this.viewMode == UnitViewMode.UnitViewModeSelectMultipleFromRoot) {
            // The title counts the root page's picks: 0 gives the select prompt, 1 the singular
            // string and 2 or more the plural one, each formatted with the count, so 3 picks show
            // the plural text with 3.
            int cnt = (this.isGroupCell() ? ((UnitGridPage) this.parentPage).selectedCells : this.selectedCells).size();
            int resId;

            if (cnt == 0)
                resId = R.string.lamps_selectLamps;
            else if (cnt == 1)
                resId = R.string.lamps_selectedOne;
            else
                resId = R.string.lamps_selectedMany;

            String msg = UiUtils.formatString(this.getCasa(), resId, new Object[]{Integer.valueOf(cnt)});
            toolbar.setTitle(msg);

            int selectIcon = R.drawable.icon_minus;
            String selectTag;

            // On a group page Done (folder-add icon) follows the root's count while the plus/minus
            // toggle follows this page's own picks; at the root both follow the root's count.
            if (this.isGroupCell()) {
                boolean hasSelected = this.selectedCells.size() > 0;
                toolbar.setRightIcon("", "done",
                        UiUtils.getDrawable(this.getCasa(), R.drawable.icon_folder_add), this, cnt > 0);
                selectTag = hasSelected ? "unselect" : "select";
                if (!hasSelected)
                    selectIcon = R.drawable.icon_plus;
            }
            else {
                boolean hasSelected = cnt > 0;
                toolbar.setLeft(UiUtils.getString(this.getCasa(), R.string.btn_done_android),
                        "cancel", null, this, true);
                toolbar.setRightIcon("", "done",
                        UiUtils.getDrawable(this.getCasa(), R.drawable.icon_folder), this, hasSelected);
                selectTag = hasSelected ? "unselect" : "select";
                if (!hasSelected)
                    selectIcon = R.drawable.icon_plus;
            }

            toolbar.setRightSecond("", selectTag, UiUtils.getDrawable(this.getCasa(), selectIcon), this, true);
        }

        // A group page always gets Close on the left, replacing whatever the mode set there.
        if (this.isGroupCell())
            toolbar.setLeft(UiUtils.getString(this.getCasa(), R.string.btn_close), "close", null, this, true);

        if (this.scenePage != null)
            this.scenePage.updateButtons(toolbar);

        // The resume button and cell views are refreshed on every toolbar update so they track the
        // mode.
        this.updateResumeButton();
        if (this.adapter != null)
            this.adapter.updateViews();
    }

    /**
     * An extended-grade network whose key store lacks site keys gets a copy of that store with
     * site defaults added, and NetworkUpdater runs with it, ConfirmCallback handling the outcome;
     * keys stays null in every other case, and then the network is attached to the site directly.
     */
    void checkFirmwareUpgrade(Network2 network) {
        KeyStore keys;
        if (network.getGrade() == FirmwareGrade.FirmwareGradeExtended
                && !(keys = network.getOrCreateKeyStore()).hasSiteKeys()) {
            keys = keys.copy();
            keys.addSiteDefaults();
        } else {
            keys = null;
        }
        if (keys != null) {
            NetworkUpdater updater = new NetworkUpdater(network, null, keys, new ConfirmCallback(this, network));
            updater.start();
        }
        else {
            this.addNetworkToSite(network);
        }
    }

    /**
     * The result is delivered to CloudResultCallback3 rather than returned.
     */
    void addNetworkToSite(Network2 network) {
        // Uses the network's own domain cloud connector and this page's site.
        network.getDomain().getCloudConnector().attachNetwork(network, site, new CloudResultCallback3(this));
    }

    /**
     * On a group page only that group's cell is reset; on other pages the whole network. Without a
     * network nothing happens.
     */
    final void resumeAutomation() {
        if (network != null) {
            CasaLog.info(this + "resumeAutomation");
            if (this.cell != null && this.cell.getCellType() == CellType.CellTypeGroup)
                this.cell.reset();
            else
                network.reset();
        }
    }

    /**
     * The active group view gets selectUnit with the unit. In grouping mode the unit's cell,
     * looked up under this page's cell, leaves selectedCells; the parent is then told and the
     * toolbar recounts.
     */
    @Override
    public void unitDeselected(Unit unit) {
        if (activeItem != null)
            activeItem.selectUnit(unit);

        if (viewMode == UnitViewMode.UnitViewModeSelectMultipleFromRoot) {
            Cell next = cell != null ? cell.findByUnit(unit) : null;
            if (next != null)
                selectedCells.remove(next);
        }

        if (parentPage != null)
            parentPage.unitDeselected(unit);

        updateActionBar();
    }

    /**
     * Group mode is only requested from normal mode on a root cell with a network.
     * SelectionModeListener receives the role check result.
     */
    private void requestGroupMode() {
        if (viewMode == UnitViewMode.UnitViewModeNormal) {
            if (cell != null && cell.getCellType() == CellType.CellTypeRoot) {
                if (network != null)
                    network.requireRole(AccessRole.RoleManager, new SelectionModeListener(this));
            }
        }
    }

    /**
     * Skips one level when the parent is a grid page, so a group page reports to the page that
     * started the selection. That listener receives null as the unit and becomes the navigation
     * target; with no listener, navigateTo falls back to the parent page.
     */
    private void cancelSelection() {
        DeviceChangeListener sub = parentPage;
        if (sub instanceof UnitGridPage) {
            sub = ((UnitGridPage) sub).parentPage;
        }
        if (sub != null) {
            sub.unitSelected(null);
        }
        navigateTo(sub);
    }

    /**
     * With no unit chosen only the toolbar is refreshed. A group page closes itself and lets its
     * parent grid confirm, so the unit is reported once from the root. Otherwise the listener
     * above any grid parent gets the unit, and a group page leaves for its parent before going
     * there.
     */
    private void confirmSingleSelect() {
        if (selectedUnit != null) {
            if (isGroupCell() && parentPage instanceof UnitGridPage) {
                closeGroup();
                ((UnitGridPage) parentPage).confirmSingleSelect();
                return;
            }
            DeviceChangeListener sub = parentPage;
            if (sub instanceof UnitGridPage) {
                sub = ((UnitGridPage) sub).parentPage;
            }
            if (sub != null) {
                sub.unitSelected(selectedUnit);
                if (isGroupCell()) {
                    navigateTo(parentPage);
                }
                navigateTo(sub);
            }
        }
        updateActionBar();
    }

    /**
     * Returns to normal mode. A group page locks its name field, hides the keyboard and saves the
     * field's text as the group name, then makes its parent grid finish too, so both levels leave
     * edit mode together; the grid and each cell view then pick up the mode.
     */
    private void finishEditing() {
        viewMode = UnitViewMode.UnitViewModeNormal;
        if (isGroupCell()) {
            updateNameField();
            UiUtils.hideKeyboard(getView(), getCasa(), getParentPopup());
            if (cell != null && nameEdit != null) {
                cell.setName(nameEdit.getText().toString());
            }
            if (parentPage instanceof UnitGridPage) {
                ((UnitGridPage) parentPage).finishEditing();
            }
        }
        if (gridView != null) {
            ((BaseAdapter) gridView.getAdapter()).notifyDataSetInvalidated();
            gridView.invalidateViews();
        }
        if (adapter != null) {
            for (UnitView a : adapter.getUnitViews()) {
                a.setViewMode(viewMode);
            }
        }
        updateActionBar();
    }

    /**
     * Cancels this page's domain event registration and lets the adapter drop its own listeners.
     */
    private void unregisterListener() {
        getCasa().getDomain().cancelEvent(this);
        if (adapter != null)
            adapter.unregister();
    }

    /**
     * Drops every reference held by the page and returns to normal mode; onDestroy calls it after
     * clearViews.
     */
    private void resetState() {
        network = null;
        site = null;
        parentPage = null;
        selectedUnit = null;
        previousUnit = null;
        viewMode = UnitViewMode.UnitViewModeNormal;
        scenePage = null;
        allUnitsVisible = false;
        nearbyUnitsVisible = false;
        cell = null;
        scene = null;
        nameEdit = null;
        dragEdgeTriggered = false;
        pageView = null;
        attachedFragment = null;
        activeItem = null;
        selectedCells.clear();
        resumeButtonView = null;
    }

    /**
     * The cell comes from the argument, else the network's root cell, else the site's scene list;
     * a null result keeps the current cell. changed is set only when an already set network, site
     * or cell is replaced, so the first call never clears views.
     */
    void setNetworkSite(Network2 network2, Site site2, Cell cell2) {
        CasaLog.info(this + " setNetworkSite network=" + network2 + " site=" + site2 + " cell=" + cell2);
        Cell target = cell2;
        if (target == null) {
            if (network2 != null)
                target = network2.getRootCell();
            else if (site2 != null)
                target = site2.getSceneList();
        }

        boolean changed = false;
        if (this.network != network2) {
            if (this.network != null)
                changed = true;

            this.network = network2;
        }

        if (this.site != site2) {
            if (this.site != null)
                changed = true;

            this.site = site2;
        }

        if (this.cell != target && this.cell != null)
            changed = true;

        if (target != null)
            this.cell = target;

        // Both pseudo cells are hidden on site pages and on group pages without a site; other
        // pages keep the flags from setViewModeValue.
        if (this.site == null) {
            if (this.cell != null && this.cell.getCellType() == CellType.CellTypeGroup) {
                this.allUnitsVisible = false;
                this.nearbyUnitsVisible = false;
            }
        } else {
            this.allUnitsVisible = false;
            this.nearbyUnitsVisible = false;
        }

        // When the page on screen allows dismissal, a change removes this page if it is on top of
        // the stack and otherwise marks it for a rebuild; without a change the rebuild mark is set
        // as well.
        boolean reselect = this.getCasa().getUi().getCurrentPage() != null && this.getCasa().getUi().getCurrentPage().allowsDismiss();
        if (changed || reselect) {
            if (changed) {
                this.clearViews();
            }

            if (reselect) {
                if (changed && this.isTopOfStack())
                    this.removeFromNavigation();
                else
                    this.needsRebuild = true;
            }
        }
    }

    public void clearPreviousUnit() {
        previousUnit = null;
    }

    /**
     * Releases the adapter and detaches it from the grid so onSetup builds fresh ones; forgetting
     * pageView makes the next createChildView inflate a new layout, and the grouping picks are
     * cleared with the views.
     */
    private void clearViews() {
        CasaLog.info(this + "dispose");
        if (adapter != null) {
            this.adapter.release();
            this.adapter = null;
        }

        if (gridView != null) {
            this.gridView.setAdapter(null);
            this.gridView.invalidateViews();
            this.gridView = null;
        }

        pageView = null;
        attachedFragment = null;
        nameEdit = null;
        this.selectedCells.clear();
    }

    public boolean isDestroyed() {
        return this.destroyed;
    }

    /**
     * True when the cell holds the selected unit or is among selectedCells; any other cell is
     * selectable only if the scene uses its unit, so without a scene it is not.
     */
    public boolean isCellSelectable(Cell c) {
        if (c.getUnit() != this.selectedUnit && !this.selectedCells.contains(c)) {
            if (this.scene == null || !this.scene.isFixtureUsed(c.getUnit()))
                return false;
        }

        return true;
    }

    /**
     * Finds the cell view whose node is this very cell object; views without a node are skipped,
     * and a null cell or missing adapter gives null.
     */
    View getViewForCell(Cell c) {
        if (c != null && adapter != null) {
            Iterator<UnitView> iterator = adapter.getUnitViews().iterator();

            while (iterator.hasNext()) {
                UnitView u = iterator.next();
                Cell cell2 = u.getNode();
                if (cell2 == null)
                    continue;

                if (cell2 == c)
                    return u.getRootView();
            }
        }
        return null;
    }

    /**
     * Passes the fragment up through every parent that is a fragment host, so the whole chain of
     * pages knows what is shown above them.
     */
    @Override
    public void setAttachedFragment(androidx.fragment.app.Fragment parent) {
        attachedFragment = parent;
        if (parentPage instanceof FragmentHost)
            ((FragmentHost)parentPage).setAttachedFragment(parent);
    }

    public Unit getPreviousUnit() {
        return previousUnit;
    }

    @Override
    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    /**
     * The active group view is forced to the unit. In grouping mode the unit's cell, looked up
     * under this page's cell, joins selectedCells.
     */
    @Override
    public void unitSelected(Unit unit) {
        if (activeItem != null)
            activeItem.forceSelectUnit(unit);

        if (viewMode == UnitViewMode.UnitViewModeSelectMultipleFromRoot) {
            final Cell next = cell != null ? cell.findByUnit(unit) : null;
            if (next != null)
                selectedCells.add(next);
        }
        DeviceChangeListener sub;
        // Single selection keeps the former choice in previousUnit and redraws a visible grid; in
        // this mode only a grid parent is told, while other modes tell any parent.
        if (viewMode == UnitViewMode.UnitViewModeSelectSingle) {
            previousUnit = selectedUnit;
            selectedUnit = unit;

            if (gridView != null && isVisible()) {
                boolean reset = false;
                if (unit != null) {
                    final Cell cell2 = cell != null ? cell.findByUnit(unit) : null;
                    reset = cell2 != null && cell2.position() == 0;
                }
                // the first cell changed, so the adapter has to rebuild its views
                if (reset)
                    adapter.notifyDataSetInvalidated();
                gridView.invalidateViews();
            }
            if ((parentPage instanceof UnitGridPage))
                parentPage.unitSelected(unit);
        }
        else if ((sub = parentPage) != null)
           sub.unitSelected(unit);

        updateActionBar();
    }

    @Override
    public SceneFilter getCallbacks() {
        return callbacks;
    }

    @Override
    public Scene2 getScene() {
        return scene;
    }

    public void setParentPage(DeviceChangeListener parent) {
        this.parentPage = parent;
    }

    @Override
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    /**
     * With items, pageView is reused and first detached from its old parent, since a view can have
     * only one parent; with no items it builds a scrolling empty page, showing the site image
     * scaled to 512 by 512 pixels on site pages. needsRebuild is cleared because a fresh view is
     * produced.
     */
    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        View pageBag = null;
        this.needsRebuild = false;
        final int count = this.getItems().size();
        if (count > 0) {
            if (this.pageView == null) {
                CasaLog.info(this + "onCreateView new " + count);
                this.pageView = inflater.inflate(R.layout.unit_grid_page, viewGroup, false);
            } else {
                if (this.pageView.getParent() != null)
                    ((ViewGroup) this.pageView.getParent()).removeView(this.pageView);

                CasaLog.info(this + "onCreateView old " + count + " view="
                        + this.pageView + " parent=" + this.pageView.getParent());
            }
            pageBag = this.pageView;
        } else {
            this.pageView = null;
            CasaLog.info(this + "onCreateView 0");
            final ScrollView scrollView = new ScrollView(this.getCasa());
            final View emptyPage = inflater.inflate(R.layout.unit_empty_page, viewGroup, false);
            final ImageView lamp = (ImageView) emptyPage.findViewById(R.id.unit_empty_lamp);
            if (this.site != null) {
                final Bitmap original = BitmapFactory.decodeResource(UiUtils.getResources(this.getCasa()), R.drawable.big_site);
                final Bitmap scaled = Bitmap.createScaledBitmap(original, 512, 512, true);
                lamp.setImageBitmap(scaled);
            }
            UiUtils.styleEmptyImage(this.getCasa(), lamp, true);
            scrollView.addView(emptyPage);
            scrollView.setFillViewport(true);
            pageBag = scrollView;
        }
        return pageBag;
    }

    /**
     * Runs once the view exists. On the empty page a missing button means the view is not the
     * empty layout, so the page drops itself; on the grid page the same happens when the current
     * view is not pageView.
     */
    @Override
    void onSetup() {
        View root = null;
        this.needsRebuild = false;
        CasaLog.info(this + "buildView mode=" + this.viewMode + " adapter=" + this.adapter + " grid=" + this.gridView);
        if (this.getItems().size() == 0) {
            root = this.getView();
            if (root == null)
                return;
            final TextView button = (TextView) root.findViewById(R.id.unit_empty_button);
            if (button == null) {
                this.removeFromNavigation();
                return;
            }
            button.setTextColor(UiUtils.getResources(this.getCasa()).getColor(this.getCasa().getUi().isLegacyVendor() ? R.color.highlightColorDark : R.color.highlightColor));
            TextView label = (TextView) root.findViewById(R.id.unit_empty_label);
            // Plain lists show the add hint, and the button only to site managers or on network
            // pages; scene pages and single selection hide the button and show the select note
            // instead.
            if (this.scene == null && this.viewMode != UnitViewMode.UnitViewModeSelectSingle) {
                final int id = (this.site != null) ? R.string.networks_emptyNote : R.string.lamps_emptyNote;
                label.setText(id);
                if (this.site != null) {
                    button.setText(R.string.networks_emptyButton);
                }
                final Site site2 = this.site;
                if (site2 == null || site2.getRole().includes(AccessRole.RoleManager)) {
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(this);
                } else {
                    button.setVisibility(View.GONE);
                }
            } else {
                button.setVisibility(View.GONE);
                label.setText(R.string.scene_emptyNoteSelect);
            }
        } else {
            root = this.getView();
            if (root == null)
                return;
            if (this.pageView != root) {
                this.removeFromNavigation();
                return;
            }
            // A group page sets up its name field and rebuilds its own picks from the parent's
            // list when grouping; other pages hide and forget any name field.
            if (this.cell.getCellType() == CellType.CellTypeGroup) {
                this.updateNameField();
                this.selectedCells.clear();
                if (this.viewMode == UnitViewMode.UnitViewModeSelectMultipleFromRoot && this.parentPage instanceof UnitGridPage) {
                    for (Cell c : this.getItems()) {
                        if (((UnitGridPage) this.parentPage).selectedCells.contains(c))
                            this.selectedCells.add(c);
                    }
                }
            } else if (this.nameEdit != null) {
                this.nameEdit.setVisibility(View.GONE);
                this.nameEdit = null;
            }

            // A new adapter is created after clearViews; an existing one is only invalidated so
            // its cell views rebuild.
            if (this.adapter == null) {
                if (this.gridView != null) {
                    this.gridView.invalidateViews();
                }
                CasaLog.info(this + "create adapter");
                this.adapter = UnitGridPage.createAdapter(this);
            } else {
                this.adapter.notifyDataSetInvalidated();
            }

            // A fresh grid, or one that lost its adapter, is looked up again and gets spacing,
            // adapter, drag listener and style; a grid that still has its adapter only recycles
            // its child views and redraws.
            if (this.gridView == null || this.gridView.getAdapter() == null) {
                CasaLog.info(this + " reset adapter");
                final DisplayMetrics metrics = UiUtils.getResources(this.getCasa()).getDisplayMetrics();
                this.gridView = (GridView) this.pageView.findViewById(R.id.unit_grid);
                if (this.cell.getCellType() == CellType.CellTypeGroup) {
                    int pad;
                    int horizontalSpacing;
                    int sideMargin;
                    int topMargin;
                    int verticalSpacing;
                    // Full-screen group panels are centred. Example with density 2 on a non-Occhio
                    // build: column 220 px, pad and spacings 72 px, grid width 220×3+72×2+72×2 =
                    // 948, height 60×3+948 = 1128; on a 1080 px wide screen the side margin is
                    // max((1080−948)/2, 72) = 72.
                    if (this.getCasa().getUi().isActivityReady() && this.getParentPopup() == null) {
                        this.gridView.setColumnWidth(Math.round(metrics.density * (this.getCasa().getUi().isOcchioOrEasilite() ? 124 : 110)));
                        pad = Math.round(metrics.density * 36.0f);
                        horizontalSpacing = Math.round(metrics.density * 36.0f);
                        verticalSpacing = Math.round(metrics.density * 36.0f);
                        final int gridWidth = this.gridView.getRequestedColumnWidth() * 3 + horizontalSpacing * 2 + pad * 2;
                        final int gridHeight = Math.round(metrics.density * 30.0f) * 3 + gridWidth;
                        sideMargin = Math.max((metrics.widthPixels - gridWidth) / 2, pad);
                        topMargin = Math.max((metrics.heightPixels - (gridHeight + Math.round(metrics.density * 48.0f + HelpFragment.getTopSpace(this.getCasa())))) / 2, pad);
                        CasaLog.info("pad2=" + sideMargin + " pad3=" + topMargin);
                    } else {
                        this.gridView.setColumnWidth(Math.round(metrics.density * (this.getCasa().getUi().isOcchioOrEasilite() ? 90 : 80)));
                        pad = Math.round(metrics.density * 18.0f);
                        sideMargin = Math.round(metrics.density * 18.0f);
                        topMargin = Math.round(metrics.density * 36.0f);
                        horizontalSpacing = Math.round(metrics.density * 24.0f);
                        verticalSpacing = pad / 2;
                    }
                    this.gridView.setPadding(pad, pad, pad, pad);
                    this.gridView.setVerticalSpacing(verticalSpacing);
                    this.gridView.setHorizontalSpacing(horizontalSpacing);
                    // The grid's grandparent must be a LinearLayout inside a LinearLayout, since
                    // its layout params are cast to LinearLayout.LayoutParams; the margins place
                    // the group panel and its parent gets the group background.
                    final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ((LinearLayout) this.gridView.getParent().getParent()).getLayoutParams();
                    params.setMargins(sideMargin, topMargin, sideMargin, topMargin);
                    final GradientDrawable bg = (GradientDrawable) UiUtils.getDrawable(this.getCasa(), R.drawable.groupbg);
                    ((View) this.gridView.getParent()).setBackground(bg);
                } else {
                    UiUtils.configureGrid(this.getCasa(), this.getParentPopup(), this.gridView);
                }
                this.gridView.setAdapter(this.adapter);
                this.gridView.setOnDragListener(this);
                if (this.getCasa().getUi().isOcchioOrEasilite()) {
                    UiUtils.applyGridStyle(this.getCasa(), this.gridView, this.getCasa().getDomain().isVendorIn(new DeviceVariants.Variant[] { DeviceVariants.Variant.Occhio }));
                } else {
                    UiUtils.applyGridStyle(this.getCasa(), this.gridView);
                }
            } else {
                CasaLog.info(this + " has old adapter " + this.gridView.getAdapter() + " m_adapter=" + this.adapter + " m_grid=" + this.gridView + " grid=" + this.pageView.findViewById(R.id.unit_grid));
                final ArrayList<View> objs = new ArrayList<View>();
                this.gridView.reclaimViews(objs);
                this.gridView.invalidateViews();
            }
            // One touch listener is set on the grid and three ancestors so touches outside the
            // cells reach the same handler.
            final PageTouchListener touchListener = new PageTouchListener(this);
            this.gridView.setOnTouchListener(touchListener);
            ((View) this.gridView.getParent()).setOnTouchListener(touchListener);
            ((View) this.gridView.getParent().getParent()).setOnTouchListener(touchListener);
            ((View) this.gridView.getParent().getParent().getParent()).setOnTouchListener(touchListener);
            this.gridView.setSelector(R.color.transparent);
            // The scroll listener is added only for a group page that has an active cell view.
            if (this.cell.getCellType() == CellType.CellTypeGroup && this.activeItem != null) {
                this.gridView.setOnScrollListener(new ScrollCallback(this));
            }

            // The scene action bar shows only on a scene page inside a popup that has a scene page
            // to fill it; otherwise it is hidden.
            final ViewGroup actionbar = (ViewGroup) root.findViewById(R.id.unit_grid_page_actionbar);
            if (this.scene != null && (this.isPopup() || (this.getParentPopup() != null && this.getParentPopup().isPopup())) && this.scenePage != null) {
                actionbar.setVisibility(View.VISIBLE);
                this.scenePage.setupActionBarView(actionbar);
            }
            else {
                actionbar.setVisibility(View.GONE);
            }
        }

        // The grid hint is posted 500 ms after setup until it has been shown once.
        if (!this.getCasa().getDomain().isUnitGridHintShown())
            this.getCasa().getDomain().getHandler().postDelayed(new DelayedRefreshRunnable(this), 500L);

        // Any adapter is told its views are built only after the event dispatch.
        this.getCasa().getDomain().dispatchEvent(this);
        if (this.adapter != null) {
            this.adapter.onViewsBuilt();
        }
    }

    /**
     * Views are always cleared; the page leaves navigation only when on top of the stack,
     * otherwise needsRebuild defers the rebuild to updateNavigation.
     */
    @Override
    public void removeFromNavigation() {
        CasaLog.info(this + "createViews");
        this.clearViews();
        if (this.isTopOfStack())
            super.removeFromNavigation();
        else
            this.needsRebuild = true;
    }

    /**
     * Edit and grouping modes make the group name editable with a delete icon at its end. A field
     * already found only switches icon and enabled state, the icon sized to the text height; on
     * lookup the field is found in pageView or the current view, filled with the cell's name and
     * given its listeners, with the icon at its intrinsic size.
     */
    final void updateNameField() {
        boolean editable = this.viewMode == UnitViewMode.UnitViewModeEdit || this.viewMode == UnitViewMode.UnitViewModeSelectMultipleFromRoot;
        if (this.nameEdit != null) {
            final Drawable ezdrawable = UiUtils.getDrawable(this.getCasa(), R.drawable.delete);
            final int textSize = (int)this.nameEdit.getTextSize();
            if (ezdrawable != null)
                ezdrawable.setBounds(0, 0, textSize, textSize);

            if (editable) {
                this.nameEdit.setCompoundDrawables(null, null, ezdrawable, null);
                this.nameEdit.setEnabled(true);
            } else {
                this.nameEdit.setCompoundDrawables(null, null, null, null);
                this.nameEdit.setEnabled(false);
            }
        } else {
            View v = this.pageView;
            if (v == null) {
                v = this.getView();
            }
            if (v == null) {
                return;
            }
            this.nameEdit = (EditText) v.findViewById(R.id.group_name);
            if (this.nameEdit != null && this.cell != null) {
                this.nameEdit.setVisibility(View.VISIBLE);
                this.nameEdit.getBackground().setColorFilter(UiUtils.editTextColorFilter);
                this.nameEdit.setText(cell.name());
                this.nameEdit.setEnabled(editable);
                this.nameEdit.setOnEditorActionListener(new SearchActionListener(this));
                this.nameEdit.addTextChangedListener(new GroupNameWatcher(this));
                this.nameEdit.setOnDragListener(this);

                final Drawable ezdrawable = UiUtils.getDrawable(this.getCasa(), R.drawable.delete);
                if (ezdrawable != null)
                    ezdrawable.setBounds(0, 0, ezdrawable.getIntrinsicWidth(), ezdrawable.getIntrinsicHeight());

                if (editable) {
                    this.nameEdit.setCompoundDrawables(null, null, ezdrawable, null);
                }
                this.nameEdit.setCompoundDrawablePadding(10);
                this.nameEdit.setOnTouchListener(new ClearTextTouchListener(this, ezdrawable, editable));
            }
        }
    }

    /**
     * Shows the help sheet for the current mode. In scene selection the request goes to the scene
     * page, or else to a refreshable parent, and nothing is shown here.
     */
    @Override
    public void refresh() {
            if (viewMode == UnitViewMode.UnitViewModeSelectMultiple) {
                if (scenePage != null)
                    scenePage.refresh();
                else if (parentPage instanceof Refreshable)
                    ((Refreshable)parentPage).refresh();
                return;
            }

            // feature flags collected from all fixtures: vertical pan, hold, second vertical pan
            final boolean[] cache = new boolean[3];
            // A network page reads only its own units; a site page reads every unit of every
            // network in the site.
            Network2 n = network;
            if (n != null) {
                for (Unit u : n.copyUnits()) {
                    Fixture f = u.getFixture();
                    if (f != null) {
                        f.fillFlags(cache);
                    }
                }
            } else {
                if (site != null) {
                    Iterator<Network2> x1 = site.getNetworks().iterator();

                    while(x1.hasNext()) {
                        for (Unit u1 : x1.next().copyUnits()) {
                            Fixture f1 = u1.getFixture();
                            if (f1 != null) {
                                f1.fillFlags(cache);
                            }
                        }
                    }
                }
            }

            // Items are added in display order; a group page starts with the Close item.
            final HelpFragment fragment = HelpFragment.newInstance(getCasa(), getParentPopup());

            if (isGroupCell())
                fragment.addTextItem(R.string.btn_close, R.string.help_lamps_close);

            int res;
            // Modes without a case return without showing the sheet.
            switch (viewMode) {
                case UnitViewModeNormal: {
                    // Grouping help is offered only on a network root page, and edit help only
                    // where editing is allowed.
                    if (!isGroupCell() && site == null)
                        fragment.addTextItem(R.string.btn_group, R.string.help_lamps_group);

                    if (site == null || site.getRole().includes(AccessRole.RoleManager)) {
                        res = (site != null) ? R.string.help_networks_edit : R.string.help_lamps_edit;
                        fragment.addTextItem(R.string.btn_edit_android, res);
                    }

                    res = (site != null) ? R.string.help_networks_tap : R.string.help_lamps_tap;
                    fragment.addIconItem(R.drawable.icon_tap, res, UiUtils.helpIconTint);

                    res = (site != null) ? R.string.help_networks_double_tap : R.string.help_lamps_double_tap_lamp;
                    fragment.addIconItem(R.drawable.icon_double_tap, res, UiUtils.helpIconTint);

                    if (cell != null && cell.getCellType() == CellType.CellTypeRoot && site == null)
                        fragment.addIconItem(R.drawable.icon_double_tap, R.string.help_lamps_double_tap_group, UiUtils.helpIconTint);
                    else if (isGroupCell()) {
                        fragment.addIconItem(R.drawable.icon_double_tap, R.string.help_lamps_double_tap_group_close, UiUtils.helpIconTint);
                    }

                    res = (site != null) ? R.string.help_networks_pan_horizontal : R.string.help_lamps_pan_horizontal;
                    fragment.addIconItem(R.drawable.icon_horizontal_drag, res, UiUtils.helpIconTint);
                    // Vertical pan items appear only when some fixture set the matching flag; the
                    // second vertical pan also needs a network page.
                    if (cache[0]) {
                        res = (site != null) ? R.string.help_networks_pan_vertical : R.string.help_lamps_pan_vertical;
                        fragment.addIconItem(R.drawable.icon_vertical_drag, res, UiUtils.helpIconTint);
                    }

                    if (cache[2] && site == null) {
                        fragment.addIconItem(R.drawable.icon_vertical_drag, R.string.help_lamps_pan_vertical2, UiUtils.helpIconTint);
                    }

                    res = (site != null) ? R.string.help_networks_hold : R.string.help_lamps_hold;
                    fragment.addIconItem(R.drawable.icon_hold, res, UiUtils.helpIconTint);

                    if (network != null && network.isSiteBound()) {
                        fragment.addIconItem(R.drawable.icon_automation, R.string.help_lamps_resumeAutomation, UiUtils.helpIconTint);
                    }
                    break;
                }
                // Single selection explains Cancel only at the root level, since a group page
                // shows Close there instead.
                case UnitViewModeSelectSingle: {
                    if (!isGroupCell()) {
                        fragment.addTextItem(R.string.btn_cancel, R.string.help_lamps_select1_back);
                    }
                    fragment.addTextItem(R.string.btn_done_android, R.string.help_lamps_select1_done);
                    if (cell != null && cell.getCellType() == CellType.CellTypeRoot) {
                        fragment.addIconItem(R.drawable.icon_double_tap, R.string.help_lamps_double_tap_group, UiUtils.helpIconTint);
                    } else {
                        fragment.addIconItem(R.drawable.icon_double_tap, R.string.help_lamps_double_tap_group_close, UiUtils.helpIconTint);
                    }
                    fragment.addIconItem(R.drawable.icon_tap, R.string.help_lamps_select1_tap1, UiUtils.helpIconTint);
                    fragment.addIconItem(R.drawable.icon_tap, R.string.help_lamps_select1_tap2, UiUtils.helpIconTint);
                    break;
                }
                // Edit help differs for sites, which add networks and pan differently, and for
                // groups, whose last pan item describes moving cells out of the group.
                case UnitViewModeEdit: {
                    if (site != null) {
                        fragment.addIconItem(R.drawable.icon_add, R.string.help_networks_edit_add, UiUtils.helpIconTint);
                    }
                    res = (site != null) ? R.string.help_networks_edit_done : R.string.help_lamps_edit_done;
                    fragment.addTextItem(R.string.btn_done_android, res);

                    res = (site != null) ? R.string.help_networks_edit_tap : R.string.help_lamps_edit_tap;
                    fragment.addIconItem(R.drawable.icon_tap, res, UiUtils.helpIconTint);
                    if (cell != null && cell.getCellType() == CellType.CellTypeRoot && site == null) {
                        fragment.addIconItem(R.drawable.icon_tap, R.string.help_lamps_edit_tap_group_android, UiUtils.helpIconTint);
                    }

                    res = (site != null) ? R.string.help_networks_edit_pan : R.string.help_lamps_edit_pan1;
                    fragment.addIconItem(R.drawable.icon_omnidirectional_drag, res, UiUtils.helpIconTint);
                    if (site == null) {
                        if (cell != null && cell.getCellType() == CellType.CellTypeGroup) {
                            fragment.addIconItem(R.drawable.icon_double_tap, R.string.help_lamps_double_tap_group_close, UiUtils.helpIconTint);
                            res = R.string.help_lamps_edit_pan4;
                        } else {
                            fragment.addIconItem(R.drawable.icon_omnidirectional_drag, R.string.help_lamps_edit_pan2, UiUtils.helpIconTint);
                            res = R.string.help_lamps_edit_pan3;
                        }

                        fragment.addIconItem(R.drawable.icon_omnidirectional_drag, res, UiUtils.helpIconTint);
                    }

                    res = (site != null) ? R.string.help_networks_edit_delete : R.string.help_lamps_edit_delete;
                    fragment.addIconItem(R.drawable.icon_delete, res, UiUtils.helpIconTint);
                    if (network != null && network.isSiteBound()) {
                        fragment.addIconItem(R.drawable.icon_automation, R.string.help_lamps_resumeAutomation, UiUtils.helpIconTint);
                    }
                    break;
                }
                // The plus or minus item follows the same selectedCells test as the toolbar
                // toggle, and the remove item appears only at the root.
                case UnitViewModeSelectMultipleFromRoot: {
                    fragment.addTextItem(R.string.btn_done_android, R.string.help_lamps_group_done);
                    fragment.addIconItem(R.drawable.icon_organize, R.string.help_lamps_group_create, UiUtils.helpIconTint);

                    if (isGroupCell()) {
                        if (selectedCells.size() <= 0) {
                            fragment.addIconItem(R.drawable.icon_plus, R.string.help_lamps_group_plus_group, UiUtils.helpIconTint);
                        } else {
                            fragment.addIconItem(R.drawable.icon_minus, R.string.help_lamps_group_minus_group, UiUtils.helpIconTint);
                        }
                    } else {
                        if (selectedCells.size() <= 0) {
                            fragment.addIconItem(R.drawable.icon_plus, R.string.help_lamps_group_plus_all, UiUtils.helpIconTint);
                        } else {
                            fragment.addIconItem(R.drawable.icon_minus, R.string.help_lamps_group_minus_all, UiUtils.helpIconTint);
                        }
                    }

                    fragment.addIconItem(R.drawable.icon_tap, R.string.help_lamps_group_select, UiUtils.helpIconTint);
                    fragment.addIconItem(R.drawable.icon_tap, R.string.help_lamps_group_tap, UiUtils.helpIconTint);
                    fragment.addIconItem(R.drawable.icon_minus, R.string.help_lamps_group_unselect, UiUtils.helpIconTint);

                    if (!isGroupCell()) {
                        fragment.addIconItem(R.drawable.icon_delete, R.string.help_lamps_group_remove, UiUtils.helpIconTint);
                    }

                    fragment.addIconItem(R.drawable.icon_double_tap, R.string.help_lamps_group_double_tap, UiUtils.helpIconTint);

                    fragment.addIconItem(R.drawable.icon_horizontal_drag, R.string.help_lamps_pan_horizontal, UiUtils.helpIconTint);
                    if (cache[0]) {
                        fragment.addIconItem(R.drawable.icon_vertical_drag, R.string.help_lamps_pan_vertical, UiUtils.helpIconTint);
                    }
                    if (cache[2]) {
                        fragment.addIconItem(R.drawable.icon_vertical_drag, R.string.help_lamps_pan_vertical2, UiUtils.helpIconTint);
                    }
                    if (cache[1]) {
                        fragment.addIconItem(R.drawable.icon_hold, R.string.help_lamps_hold, UiUtils.helpIconTint);
                    }

                    break;
                }
                default:
                    return;
            }

            // The sheet goes to the activity's fragment manager under a fixed tag.
            fragment.show(getCasa().getSupportFragmentManager(), "UnitGridHelp");
        }

    @Override
    public androidx.fragment.app.Fragment getAttachedFragment() {
        return attachedFragment;
    }

    /**
     * While a fragment is attached above this page its state is kept; otherwise event registration
     * is cancelled, views and references are dropped and the page is marked destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (attachedFragment != null)
            return;

        getCasa().getDomain().cancelEvent(this);
        clearViews();
        resetState();
        destroyed = true;
    }

    /**
     * Cell views are paused and the resume button is removed whenever the page stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.adapter != null)
            this.adapter.onPauseViews();

        this.showResumeButton(false);
    }

    /**
     * A change to this group closes it back to its parent; a change to this network's all-units or
     * nearby-units cell drops the page so it is rebuilt with fresh items. A null cell is ignored.
     */
    @Override
    public void onCellChanged(Cell c) {
        if (c == cell && isGroupCell())
            navigateTo(parentPage);
        else if (!(c == null)) {
            if (c.getNetwork() == network) {
                if (c.getCellType() == CellType.CellTypeAllUnits || c.getCellType() == CellType.CellTypeNearbyUnits)
                    this.removeFromNavigation();
            }
        }
    }

    /**
     * Acts only when the requested state differs from the current one. The single inflated button
     * is detached from any parent and older tagged copies are removed before it is added at index
     * 0 of the main layout. A missing window, button or main layout leaves resumeButtonShown
     * unchanged, so a later call tries again.
     */
    private void showResumeButton(boolean x) {
        if (resumeButtonShown != x) {
            Window window = this.getCasa().getWindow();
            if (window == null)
                return;

            View resumeButton = this.createResumeButton();

            if (resumeButton == null)
                return;

            final ViewGroup mainLayout = ((ViewGroup)window.findViewById(R.id.main));
            if (mainLayout == null)
                return;

            if (x) {
                mainLayout.addOnLayoutChangeListener(new ResumeButtonLayoutListener(this, resumeButton));
                if (resumeButton.getParent() != null)
                    ((ViewGroup)resumeButton.getParent()).removeView(resumeButton);

                this.removeTaggedViews(mainLayout);
                mainLayout.addView(resumeButton, 0);
            } else {
                mainLayout.removeView(resumeButton);
                if (resumeButton.getParent() != null)
                    ((ViewGroup)resumeButton.getParent()).removeView(resumeButton);

                this.removeTaggedViews(mainLayout);
            }

            CasaLog.info(this + "showResumeButton done " + x);
            this.resumeButtonShown = x;
        }
    }

    /**
     * Asks the network for the admin role; AddNetworkAccessCallback continues with the result.
     */
    void observeAdminRole(Network2 network) {
        AddNetworkAccessCallback access = new AddNetworkAccessCallback(this, network);
        network.requireRole(AccessRole.RoleAdmin, access);
    }

    /**
     * needsRebuild forces the base class to rebuild; the toolbar is refreshed only when the base
     * class reports a change.
     */
    @Override
    public boolean updateNavigation(boolean rebuild) {
        boolean changed = false;
        if (super.updateNavigation(rebuild || this.needsRebuild)) {
            this.updateActionBar();
            changed = true;
        }
        return changed;
    }

    public boolean isGroupCell() {
        return cell != null && cell.getCellType() == CellType.CellTypeGroup;
    }

    /**
     * Adding this network's all-units or nearby-units cell drops the page so getItems is read
     * again.
     */
    @Override
    public void onCellAdded(Cell cell2) {
        if (!(cell2 == null)) {
            if (cell2.getNetwork() == this.network) {
                if (cell2.getCellType() == CellType.CellTypeAllUnits || cell2.getCellType() == CellType.CellTypeNearbyUnits) {
                    removeFromNavigation();
                }
            }
        }
    }

    /**
     * A reload of this network (the cloud's record, or its cells joined once the fixtures arrived)
     * is shown at once.
     */
    @Override
    public void onNetworkChanged(Network2 network) {
        if (network == this.network)
            onUnitStateChanged((Unit) null);
    }

    /**
     * The grid is redrawn; a cell view posts this with no unit when a drag in edit mode ends in a
     * drop, so the grid shows the new order at once.
     */
    @Override
    public void onUnitAdded(Unit unit) {
        onUnitStateChanged((Unit) null);
    }

    /**
     * Only units owned by this network count. A root or site page left with no items drops itself
     * so the empty page appears; otherwise the grid is redrawn.
     */
    @Override
    public void onUnitChanged(Unit unit) {
        if (unit.getOwner() == network) {
            if (getItems().size() <= 0 && !isGroupCell())
                removeFromNavigation();
            else
                onUnitStateChanged((Unit) null);
        }
    }

    /**
     * A non-null scene that differs from the current one needs a non-null scenePage, which is told
     * through onSceneDetached. No scene returns the page to normal mode and drops its parent; a
     * scene switches to scene selection first, and only then does setNetworkSite take the scene's
     * network and site group, so its hiding of pseudo cells on sites has the final say.
     */
    public void setScene(Scene2 scene, Cell cell2, ScenePage scenePage) {
        CasaLog.info(this + " setScene " + scene + " cell " + cell2 + " scenePage " + scenePage);
        if (pageView != null && adapter != null && gridView != null) {
            CasaLog.info(this + "setScene1 unitviews " + adapter.getUnitViews().size());
            adapter.notifyDataSetInvalidated();
        }
        this.scenePage = scenePage;
        if (scene != null && scene != this.scene)
            this.scenePage.onSceneDetached(scene);

        this.scene = scene;
        if (this.scene == null) {
            setViewModeValue(UnitViewMode.UnitViewModeNormal);
            this.setParentPage((DeviceChangeListener) null);
        } else {
            setViewModeValue(UnitViewMode.UnitViewModeSelectMultiple);
            setNetworkSite(this.scene.getNetwork(), this.scene.getSiteGroup(), cell2);
        }
    }


    public void setCallbacks(SceneFilter c) {
        this.callbacks = c;
    }

    /**
     * Opens a 320 by 400 network list anchored at the view; NetworkFilter limits the entries and
     * TaggedClickListener handles the choice.
     */
    private void showNetworkPicker(View v) {
        NetworkFilter networks = new NetworkFilter(this);
        NetworkListPage groups = ((NetworkListPage)this.getCasa().getUi().showPage("showNetworks",
                NetworkListPage.class, true, true, this, v, PopupFragment.createRect(320, 400)));
        groups.setup(UiUtils.getString(this.getCasa(), R.string.found_selectNetwork), new TaggedClickListener(this, networks));
        groups.setFilter(networks);
    }

    /**
     * Matches by identity, or by a different Unit object with the same owner UUID and device id;
     * views without a node or unit are skipped, and a null unit or adapter gives null.
     */
    View findViewForUnit(Unit unit) {
        if (unit != null && adapter != null) {
            Iterator<UnitView> viewiterator = adapter.getUnitViews().iterator();

            while(viewiterator.hasNext()) {
                UnitView v = viewiterator.next();
                Cell n = v.getNode();

                Unit target = null;
                if (n != null)
                    target = n.getUnit();

                if (target != null && (target == unit || (UiUtils.objectsEqual((Object) target.getOwner().getUuidValue(), (Object) unit.getOwner().getUuidValue()) && target.getDeviceId() == unit.getDeviceId())))
                    return v.getRootView();
            }
        }

        return null;
    }

    /**
     * Inflated once and reused; the class tag lets removeTaggedViews find old copies. It reuses
     * the help layout with the automation icon, and ActionClickListener handles taps.
     */
    @SuppressLint({"InflateParams"})
    private View createResumeButton() {
        if (this.resumeButtonView == null) {
            this.resumeButtonView = this.getCasa().getLayoutInflater().inflate(R.layout.help, null);
            this.resumeButtonView.setTag(UnitGridPage.class);
            ImageView helpView = (ImageView)this.resumeButtonView.findViewById(R.id.help);
            View container = this.resumeButtonView.findViewById(R.id.help_container);
            RelativeLayout.LayoutParams requestLayoutParams = (RelativeLayout.LayoutParams)container.getLayoutParams();
            // The container moves to the start edge.
            requestLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
            requestLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                UiUtils.tintImage(this.getCasa(), helpView, R.drawable.icon_automation, R.color.helpicon);

                container.setOnClickListener(new ActionClickListener(this));
        }

        return this.resumeButtonView;
    }

    /**
     * Unlike setViewMode this sets any mode and does not touch the toolbar; the adapter is
     * invalidated only when views exist and the mode really changes. Without a site, normal mode
     * shows both pseudo cells, scene selection only all units and other modes neither. Normal mode
     * also clears the selection, parent and drag flag.
     */
    public void setViewModeValue(UnitViewMode v) {
        if (pageView != null && viewMode != v) {
            if (adapter != null)
                adapter.notifyDataSetInvalidated();
        }
        viewMode = v;
        if (site != null) {
            nearbyUnitsVisible = false;
            allUnitsVisible = false;
        } else {
            nearbyUnitsVisible = viewMode == UnitViewMode.UnitViewModeNormal;
            allUnitsVisible = viewMode == UnitViewMode.UnitViewModeNormal ||
                    viewMode == UnitViewMode.UnitViewModeSelectMultiple;
        }
        if (viewMode == UnitViewMode.UnitViewModeNormal) {
            selectedUnit = null;
            previousUnit = null;
            parentPage = null;
            dragEdgeTriggered = false;
        }
    }

    /**
     * The former choice is kept in previousUnit, as in unitSelected, but no listener or view is
     * told.
     */
    public void setSelectedUnit(Unit unit) {
        previousUnit = selectedUnit;
        selectedUnit = unit;
    }

    /**
     * Group pages first handle a dragged cell moving out of the group; all pages then auto-scroll
     * the grid and forward the event to the cell view under the pointer.
     */
    @Override
    public boolean onDrag(View view, final DragEvent dragEvent) {
        Object obj = UiUtils.getDragPayload(getCasa(), dragEvent);
        if (this.cell != null && this.cell.getCellType() == CellType.CellTypeGroup && (obj instanceof Cell)) {
            switch (dragEvent.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                case DragEvent.ACTION_DRAG_ENTERED:
                    this.dragEdgeTriggered = false;
                    return true;
                case DragEvent.ACTION_DRAG_LOCATION:
                    this.dragStartX = dragEvent.getX();
                    break;
                case DragEvent.ACTION_DROP:
                case DragEvent.ACTION_DRAG_EXITED:
                    // Release or exit counts as leaving the group over the name field or within a
                    // tenth of the width of either edge: width 1000 gives 100, so x 950 (50 from
                    // the right edge) counts while x 500 falls through. An exit with x 0 is judged
                    // by the last location. A drop is consumed; an exit returns false.
                    if (!this.dragEdgeTriggered) {
                        float x;
                        if (dragEvent.getAction() == DragEvent.ACTION_DRAG_EXITED && dragEvent.getX() == 0.0f) {
                            x = this.dragStartX;
                        } else {
                            x = dragEvent.getX();
                        }
                        // only the name field and the outer tenth of the page move a cell out of the group
                        if (view != this.nameEdit && !(Math.min(Math.abs(x), Math.abs(view.getWidth() - x)) < view.getWidth() / 10)) {
                            break;
                        }
                        this.dragEdgeTriggered = true;
                        return dragEvent.getAction() == DragEvent.ACTION_DROP;
                    }
                    break;
                // The dragged cell takes the group's position in the group's parent. Walking
                // siblings in list order, one sitting exactly at the current slot is pushed one
                // step and the next slot is checked: with the group at 2 and siblings at 3 and 4,
                // the group goes to 3, then those to 4 and 5.
                case DragEvent.ACTION_DRAG_ENDED:
                    highlightDragHandle(false);
                    if (this.dragEdgeTriggered) {
                        this.dragEdgeTriggered = false;
                        Cell dragged = (Cell) obj;
                        Cell parent = dragged.getParent().getParent();
                        int i2 = this.cell.position();
                        dragged.removeFromParent(true);
                        dragged.setPosition(i2, true);
                        for (Cell cell2 : parent.copyChildList()) {
                            if (cell2.position() < i2 || cell2.position() != i2)
                                continue;
                            i2++;
                            cell2.setPosition(i2, true);
                        }
                        parent.addChild(dragged, true);
                        onUnitStateChanged((Unit) null);
                    }
                    return true;
                default:
                    break;
            }
        }
        // A new or re-entering drag forgets earlier positions before auto-scrolling.
        if (dragEvent.getAction() == DragEvent.ACTION_DRAG_STARTED || dragEvent.getAction() == DragEvent.ACTION_DRAG_ENTERED) {
            this.lastDragPosition = -1;
            this.selectedPosition = -1;
        }
        this.lastDragPosition = UiUtils.autoScrollGrid(getCasa(), this.gridView, dragEvent, this.lastDragPosition);
        if (lastDragPosition >= 0) {
            selectedPosition = lastDragPosition;
        }
        // The name field's delete icon is highlighted while the pointer is over the edge zone or
        // the name field.
        if (dragEvent.getAction() == DragEvent.ACTION_DRAG_LOCATION && this.gridView != null) {
            if (this.cell != null && this.cell.getCellType() == CellType.CellTypeGroup && (obj instanceof Cell)) {
                if (view != this.nameEdit && !(Math.min(Math.abs(dragEvent.getX()), Math.abs(view.getWidth() - dragEvent.getX())) < view.getWidth() / 10)) {
                    highlightDragHandle(false);
                } else {
                    highlightDragHandle(true);
                }
            }
        }
        // Forwarding to cell views needs a grid position under the pointer, a grid tag and an
        // adapter; cell views are matched by their node's position.
        int pointToPosition = gridView != null ? gridView.pointToPosition(Math.round(dragEvent.getX()), Math.round(dragEvent.getY())) : -1;
        if (pointToPosition != -1 && gridView.getTag() != null && adapter != null) {
            List<UnitView> unitViews = adapter.getUnitViews();
            // When the pointer moved to another cell, the previous one receives an exit first.
            if (downPosition != -1 && downPosition != pointToPosition) {
                for (UnitView unitView : unitViews) {
                    if (unitView.getNode().position() == downPosition) {
                        unitView.handleDrag(unitView.getRootView(), dragEvent, DragEvent.ACTION_DRAG_EXITED, dragEvent.getX() - unitView.getRootView().getX(), dragEvent.getY() - unitView.getRootView().getY(), false);
                        break;
                    }
                }
            }
            for (UnitView unitView : unitViews) {
                if (unitView.getNode().position() != pointToPosition)
                    continue;
                // The cell under the pointer gets an enter when new and a location otherwise; on a
                // drop it accepts, it also gets an end event and the drag position resets.
                unitView.handleDrag(unitView.getRootView(), dragEvent, downPosition != pointToPosition ? DragEvent.ACTION_DRAG_ENTERED : DragEvent.ACTION_DRAG_LOCATION, dragEvent.getX() - unitView.getRootView().getX(), dragEvent.getY() - unitView.getRootView().getY(), false);
                if (dragEvent.getAction() == DragEvent.ACTION_DROP && unitView.handleDrag(unitView.getRootView(), dragEvent, DragEvent.ACTION_DROP, dragEvent.getX() - unitView.getRootView().getX(), dragEvent.getY() - unitView.getRootView().getY(), false)) {
                    unitView.handleDrag(unitView.getRootView(), dragEvent, DragEvent.ACTION_DRAG_ENDED, 0.0f, 0.0f, true);
                    downPosition = -1;
                    return true;
                }
                break;
            }
            downPosition = pointToPosition;
            return true;
        }
        // Off the grid, the cell last under the pointer is notified before downPosition resets and
        // the event is left unconsumed.
        if (downPosition != -1 && adapter != null) {
            for (UnitView unitView3 : adapter.getUnitViews()) {
                if (unitView3.getNode().position() == downPosition) {
                    unitView3.handleDrag(unitView3.getRootView(), dragEvent, 6, dragEvent.getX() - unitView3.getRootView().getX(), dragEvent.getY() - unitView3.getRootView().getY(), false);
                    break;
                }
            }
        }
        downPosition = -1;
        return false;
    }

    @Override
    public UnitViewMode getViewMode() {
        return this.viewMode;
    }

    @Override
    public GridView getGrid() {
        return this.gridView;
    }

    /**
     * A network page asks for the manager role and EditModeCallback gets the answer later; a site
     * page answers at once, and only for managers. Otherwise nothing happens.
     */
    final void requestEditPermission() {
        ResultListener cb = new EditModeCallback(this);

        if (network != null) {
            network.requireRole(AccessRole.RoleManager, cb);
        } else {
            if (site != null && site.getRole().includes(AccessRole.RoleManager))
                cb.onResult(true);
        }
    }

    /**
     * The resume button shows only for a site-bound network in normal or edit mode; every other
     * case hides it.
     */
    private void updateResumeButton() {
        boolean animating = false;
        if (network != null && network.isSiteBound()
                && (viewMode == UnitViewMode.UnitViewModeNormal ||  this.viewMode == UnitViewMode.UnitViewModeEdit)) {
            animating = true;
        }
        showResumeButton(animating);
    }

    /**
     * Selects or deselects every unit child through unitSelected or unitDeselected; nested groups
     * are included only when the cell has no network. A change on a scene page signals
     * sceneWasChanged, and the grid is redrawn either way.
     */
    public void selectCells(boolean selected) {
        boolean save = applySelection(cell, selected, cell != null && cell.getNetwork() == null);
        if (save) {
            if (scene != null)
                getCasa().getDomain().dispatchSignal(EventType.sceneWasChanged, scene);
        }
        if (gridView != null) {
            ((BaseAdapter) gridView.getAdapter()).notifyDataSetInvalidated();
            gridView.invalidateViews();
        }
    }

    /**
     * Unit children are passed on one by one and mark a change; group children are walked only
     * with updateAll. A root with two units and one group, with updateAll false, handles the two
     * units, skips the group and returns true.
     */
    private boolean applySelection(Cell root, boolean selected, boolean updateAll) {
        boolean changed = false;
        if (root != null) {
            for (Cell cell : root.copyChildList()) {
                if (cell.getCellType() == CellType.CellTypeUnit) {
                    if (selected) {
                        unitSelected(cell.getUnit());
                    } else {
                        unitDeselected(cell.getUnit());
                    }
                    changed = true;
                } else if (updateAll && (applySelection(cell, selected, true) || changed)) {
                    changed = true;
                }
            }
        }
        return changed;
    }

    @Override
    public boolean isCellSelected(Cell cell2) {
        return this.selectedCells.contains(cell2);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (getCasa().getRequestedOrientation() == 4)
            removeFromNavigation();
    }

    /**
     * Toolbar buttons are told apart by tag and the empty-page button by id. Done and Cancel act
     * by mode, and Cancel in grouping returns to normal mode through setViewMode.
     */
    @Override
    public void onClick(View view) {
        CasaLog.info(this + "onClick " + view);
        if (view.getTag() == "edit") {
            requestEditPermission();
            return;
        }
        if (view.getTag() == "add") {
            showNetworkPicker(view);
            return;
        }
        if (view.getTag() == "back") {
            UiUtils.dismissPage(getCasa(), getParentPopup(), this);
            return;
        }
        if (view.getTag() == "done") {
            if (viewMode == UnitViewMode.UnitViewModeSelectSingle) {
                confirmSingleSelect();
            } else if (viewMode == UnitViewMode.UnitViewModeSelectMultipleFromRoot) {
                finishGrouping();
            } else {
                finishEditing();
            }
            return;
        }
        if (view.getTag() == "cancel") {
            if (viewMode == UnitViewMode.UnitViewModeSelectSingle) {
                cancelSelection();
            } else if (viewMode == UnitViewMode.UnitViewModeSelectMultipleFromRoot) {
                setViewMode(UnitViewMode.UnitViewModeNormal);
            }
            return;
        }
        // On a site page the empty button asks for edit rights unless already editing and opens
        // the network picker; on other pages it opens a 320 by 480 nearby devices popup for this
        // network.
        if (view.getId() == R.id.unit_empty_button) {
            if (site != null) {
                if (this.viewMode != UnitViewMode.UnitViewModeEdit) {
                    requestEditPermission();
                }
                showNetworkPicker(view);
            } else {
                ((NearbyDevicesPage) getCasa().getUi().showPage("NearbyDevicesPage", NearbyDevicesPage.class, true, true, this, view, PopupFragment.createRect(320, 480))).setNetwork(network, null);
            }
            return;
        }
        if (view.getTag() == "close") {
            closeGroup();
            return;
        }
        if (view.getTag() == "select") {
            selectCells(true);
            return;
        }
        if (view.getTag() == "unselect") {
            selectCells(false);
            return;
        }
        if (view.getTag() == "group") {
            requestGroupMode();
        }
    }

    /**
     * Only in grouping or edit mode and only for group cells. Later siblings shift by the child
     * count minus one, the children take the group's slot onward, then a pass numbers the parent's
     * children from 0 in list order: a group at 1 holding X and Y, with B at 2, gives B 3, X 1 and
     * Y 2 before that pass.
     */
    public void ungroupCell(Cell cell2) {
        if (!(this.viewMode != UnitViewMode.UnitViewModeSelectMultipleFromRoot && this.viewMode != UnitViewMode.UnitViewModeEdit)
                && cell2 != null
                && cell2.getCellType() == CellType.CellTypeGroup) {
            final Cell parent = cell2.getParent();
            int position2 = cell2.position();
            final int i = cell2.copyChildList().size() - 1;
            int i2 = position2;
            if (i > 0) {
                for (Cell cell3 : parent.copyChildList()) {
                    if (cell3.position() > i2) {
                        cell3.setPosition(cell3.position() + i, true);
                    }
                }
            }

            for (Cell cell5 : cell2.copyChildList()) {
                cell5.removeFromParent(true);
                cell5.setPosition(i2, true);
                parent.addChild(cell5, true);
                ++i2;
            }

            i2 = 0;

            for (Cell cell3 : parent.copyChildList()) {
                if (i2 != cell3.position()) {
                    cell3.setPosition(i2, true);
                }

                ++i2;
            }

            if (gridView != null) {
                if (adapter != null)
                    adapter.notifyDataSetInvalidated();
                gridView.invalidateViews();
            }
        }
    }

    /**
     * Builds a new list each call from the cell's children, leaving out pseudo cells whose
     * visibility flag is off; no cell gives an empty list.
     */
    @Override
    public List<Cell> getItems() {
        ArrayList<Cell> list = new ArrayList<>();
        if (cell != null) {
            for (Cell child : cell.copyChildList()) {
                if (child.getCellType() == CellType.CellTypeNearbyUnits && !nearbyUnitsVisible
                        || child.getCellType() == CellType.CellTypeAllUnits && !allUnitsVisible) {
                    continue;
                }
                list.add(child);
            }
        }
        return list;
    }

    /**
     * Acts only on a group page whose name field shows its end icon (compound drawable index 2);
     * turning highlight off clears the filter.
     */
    public void highlightDragHandle(boolean highlight) {
        if (nameEdit != null && isGroupCell() && nameEdit.getCompoundDrawables()[2] != null) {
            if (highlight) {
                nameEdit.getCompoundDrawables()[2]
                        .setColorFilter(-R.anim.abc_fade_in, PorterDuff.Mode.MULTIPLY);
            } else {
                nameEdit.getCompoundDrawables()[2].setColorFilter(null);
            }
        }
    }

    @Override
    public UnitGridPage getGridPage() {
        return this;
    }

    public ScenePage getScenePage() {
        return this.scenePage;
    }

    @Override
    public Unit getUnit() {
        return selectedUnit;
    }

    /**
     * Null means redraw: the grid is redrawn and a group page passes the redraw to its parent
     * grid. A unit of this network redraws the grid, or drops the page when no grid exists yet;
     * units of other networks are ignored.
     */
    @Override
    public void onUnitStateChanged(Unit unit) {
        if (unit == null) {
            if (gridView != null) {
                if (adapter != null)
                    adapter.notifyDataSetInvalidated();
                gridView.invalidateViews();
            }
            if (isGroupCell() && this.parentPage instanceof UnitGridPage)
                ((UnitGridPage)parentPage).onUnitStateChanged((Unit) null);
        } else if (!(unit == null) && unit.getOwner() == network) {
            if (gridView != null)
                onUnitStateChanged((Unit)null);
            else
                removeFromNavigation();
        }
    }

    /**
     * The page owning the view records this page as its attached fragment, which also keeps that
     * page from resetting in onDestroy, and the view learns its group page.
     */
    public void setActiveItem(UnitView active) {
        this.activeItem = active;
        if (active != null) {
            final UnitGridPage page = active.getParentPage();
            if (page != null) {
                page.setAttachedFragment((androidx.fragment.app.Fragment) this);
            }
            active.setGroupPage(this);
        }
    }

    public UnitView getActiveItem() {
        return this.activeItem;
    }

    /**
     * Ignored on non-group pages. A scene page only has its window background updated; otherwise
     * the page returns to its parent.
     */
    public void closeGroup() {
        if (!isGroupCell())
            return;

        activeItem = null;
        UiUtils.hideKeyboard(getView(), this.getCasa(), this.getParentPopup());
        if (scenePage != null)
            scenePage.updateWindowBackground();
        else
            navigateTo(parentPage);
    }

    /**
     * The first time a confirm dialog explains the action and ConfirmClickListener2 handles both
     * buttons; once the hint has been shown, automation resumes directly.
     */
    final void resumeAutomationWithHint() {
        if (getCasa().getDomain().isResumeAutomationHintShown())
            resumeAutomation();
        else {
            ConfirmClickListener2 c = new ConfirmClickListener2(this);
            UiUtils.showConfirmDialog(this.getCasa(), "ResumeHint", R.string.lamps_resumeAutomation, R.string.lamps_resumeAutomationMessage, R.string.btn_yes, c, R.string.btn_cancel, c);
        }
    }

    /**
     * Builds the group from the picks. A group page redraws its grid and has the parent grid
     * refresh with the same mode; the root calls setViewMode with its unchanged mode, which
     * redraws grid, cell views and toolbar.
     */
    private void finishGrouping() {
        if (viewMode == UnitViewMode.UnitViewModeSelectMultipleFromRoot) {
            groupSelectedCells();
            if (isGroupCell()) {
                if (this.gridView != null) {
                    ((BaseAdapter) this.gridView.getAdapter()).notifyDataSetInvalidated();
                    this.gridView.invalidateViews();
                }
                if (this.parentPage instanceof UnitGridPage) {
                    ((UnitGridPage) this.parentPage).setViewMode(viewMode);
                }
                updateActionBar();
            } else {
                setViewMode(viewMode);
            }
        }
    }

    /**
     * On a group page its own picks are first deselected through selectCells(false), then the
     * root's picks are appended after the group's current children. At the root a new group takes
     * the position of the first pick, or of that pick's enclosing group, and holds the picks
     * numbered from 0 in pick order.
     */
    private void groupSelectedCells() {
        List<Cell> array;
        int index = 0;
        if (isGroupCell() && selectedCells.size() > 0) {
            selectCells(false);
        }
        if (isGroupCell()) {
            array = ((UnitGridPage) parentPage).selectedCells;
        } else {
            array = selectedCells;
        }
        if (array.size() > 0 && cell != null) {
            Cell root;
            Cell mostLeft = array.get(0);
            if (mostLeft.getParent().getCellType() == CellType.CellTypeGroup) {
                root = mostLeft.getParent().getParent();
            } else {
                root = mostLeft.getParent();
            }
            Cell next;
            if (isGroupCell()) {
                next = cell;
            } else {
                next = new Cell(mostLeft.getNetwork(), CellType.CellTypeGroup);
            }
            if (!isGroupCell()) {
                if (mostLeft.getParent().getCellType() == CellType.CellTypeGroup) {
                    next.setPosition(mostLeft.getParent().position(), true);
                } else {
                    next.setPosition(mostLeft.position(), true);
                }
            }
            mostLeft.removeFromParent(true);
            if (isGroupCell()) {
                index = cell.childCount();
            } else {
                index = 0;
            }
            mostLeft.setPosition(index, true);
            next.addChild(mostLeft, true);
            for (Cell singleCell : array) {
                if (singleCell != mostLeft) {
                    index++;
                    singleCell.removeFromParent(true);
                    singleCell.setPosition(index, true);
                    next.addChild(singleCell, true);
                }
            }
            // The new group gets the default name and joins the root, whose children are then
            // renumbered from 0 in list order; when the new group is met out of place, the cell
            // before it takes the current number instead.
            if (!isGroupCell()) {
                next.setName(UiUtils.getString(getCasa(), R.string.lamps_newGroup));
                root.addChild(next, true);
                Cell prev = null;
                index = 0;
                for (Cell singleCell : root.copyChildList()) {
                    if (singleCell == next && singleCell.position() != index && prev != null) {
                        prev.setPosition(index, true);
                        index++;
                        continue;
                    }
                    if (singleCell.position() != index) {
                        singleCell.setPosition(index, true);
                    }
                    index++;
                    prev = singleCell;
                }
            }
        }
        // The list used is cleared at the end, so a group page empties the root page's picks.
        array.clear();
    }

    /**
     * Prints the class name, fragment tag and hash code and ends with ": ", so log lines append
     * their text right after it.
     */
    @Override
    public String toString() {
        StringBuilder b  = new StringBuilder("UnitGridPage(");
        b.append(this.getTag());
        b.append(", ");
        b.append(this.hashCode());
        b.append("): ");
        return b.toString();
    }
}
