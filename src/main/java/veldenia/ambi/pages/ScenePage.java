/*
 * Edits one scene in a popup page. setScene must be called first, because it fills the scene, its
 * holder, the linked flag, the starting segment and the starting cell that onSetup, updateToolbar
 * and showSegment read. Setup builds the bottom toolbar, then showSegment either puts a
 * UnitGridPage for currentCell into the container or, for non-regular scenes, opens the settings
 * page directly. While segment is SegmentSelect, unit select, deselect and state events change the
 * scene's fixtures. Back and close walk currentCell up the cell tree, settings pages are added as
 * sub-pages, done saves through the holder, and cancel or list only close.
 */
package veldenia.ambi.pages;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.ActionMenuView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import veldenia.ambi.model.Cell;
import veldenia.ambi.model.CellType;
import veldenia.ambi.model.ColorSupport;
import veldenia.ambi.model.DeviceVariants;
import veldenia.ambi.model.FirmwareProtocol;
import veldenia.ambi.model.RegularScene;
import veldenia.ambi.model.Scene2;
import veldenia.ambi.model.SceneType;
import veldenia.ambi.model.Unit;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

/**
 * Acts as its own click listener for the action bar buttons set in updateButtons, which onClick
 * tells apart by their tags.
 */
public class ScenePage extends PopupFragment implements DeviceChangeListener, View.OnClickListener, Refreshable {

    /**
     * The scene being edited: the parent scene of the object passed to setScene, so it need not be
     * the same object as sceneHolder.
     */
    Scene2 scene;
    /**
     * The object passed to setScene; saveScene hands the edited scene to this holder's
     * addOrUpdate.
     */
    private Scene2 sceneHolder;
    /**
     * The cell setScene started from; updateButtons and showSegment compare currentCell with it by
     * reference to tell the starting cell from any other.
     */
    private Cell initialCell;
    /**
     * The cell whose units are shown; showCell sets it, updateWindowBackground moves it one level
     * up, and popToRoot moves it to its top ancestor.
     */
    private Cell currentCell;
    /**
     * The grid page showing currentCell; it stays null until showSegment, showCell or popToRoot
     * assigns it.
     */
    UnitGridPage cellPage;
    ActionMenuView toolbarMenuView;
    /**
     * True when the scene has a site group; a linked scene starts at the group's scene list and
     * gets no daylight or circadian buttons.
     */
    private boolean isLinked;
    /**
     * Unit events change the scene only in SegmentSelect; openSettings moves this to a settings
     * segment and showSegment moves it back.
     */
    private SegmentMode segment = SegmentMode.SegmentSelect;

    @Override
    void onSetup() {

        // Without a view there is no toolbar to find, so setup is skipped entirely.
        if (getView() == null) {
            return;
        }

        toolbarMenuView = (ActionMenuView) getView().findViewById(R.id.toolbar);

        // Pairs with the cancelEvent call in onStop.
        getCasa().getDomain().dispatchEvent(this);

        // The toolbar must exist before showSegment, because for a non-regular scene showSegment
        // looks up the settings item in this menu.
        updateToolbar();

        showSegment();
    }

    /**
     * Rebuilds the bottom toolbar from scratch on every setup, sizing each item to an equal share
     * of the screen width on tablets.
     */
    private void updateToolbar() {

        if (toolbarMenuView == null) {
            return;
        }

        // Daylight and circadian buttons appear only for unlinked regular scenes, giving five
        // items instead of three.
        boolean withExtras = !isLinked && (scene.getType2() == SceneType.SceneTypeRegular);

        int itemCount = withExtras ? 5 : 3;
        // On phones the width stays 0, and 0 divided by the item count is still 0.
        int itemWidth = 0;
        if (getCasa().isTablet()) {
            itemWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        }

        // For example, a tablet screen 1200 px wide split over 5 items gives 240 px per item, or
        // 400 px over 3.
        itemWidth /= itemCount; // Divide menu width to item portions

        toolbarMenuView.setBackgroundColor(ContextCompat.getColor(getCasa(), R.color.tabbackground));
        toolbarMenuView.setVisibility(View.VISIBLE);

        Menu menu = toolbarMenuView.getMenu();
        getCasa().getMenuInflater().inflate(R.menu.scene_page_items, menu);

        int index = 1;
        // The inflated items are removed at once, so the menu holds only the items added below.
        menu.clear();

        menu.add(0, R.id.scene_deselect_all, index++, "").setActionView(UiUtils.createIconView(getCasa(), R.drawable.icon_minus, itemWidth));
        menu.add(0, R.id.scene_select_all, index++, "").setActionView(UiUtils.createIconView(getCasa(), R.drawable.icon_plus, itemWidth));

        if (withExtras) {
            menu.add(0, R.id.scene_circadian, index++, "").setActionView(getCasa().isTablet() ?
                    UiUtils.createTextView(getCasa(), R.string.circadian_title, itemWidth) :
                    UiUtils.createIconView(getCasa(), R.drawable.icon_circadian, itemWidth));
            menu.add(0, R.id.scene_daylight, index++, "").setActionView(getCasa().isTablet() ?
                    UiUtils.createTextView(getCasa(), R.string.daylight_title, itemWidth) :
                    UiUtils.createIconView(getCasa(), R.drawable.icon_dayligth, itemWidth));
        }

        // Settings always has order 5: with extras the orders run 1 to 5; without them deselect
        // and select take 1 and 2 and settings still sorts last.
        menu.add(0, R.id.scene_settings, 5, "").setActionView(UiUtils.createIconView(getCasa(), R.drawable.icon_settings, itemWidth));

        // Every item is forced into the bar, and its custom action view gets a
        // MenuItemClickListener that forwards the click to onMenuAction with that item.
        for (int i=0; i<menu.size(); i++) {
            MenuItem item = menu.getItem(i);

            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            View actionView = item.getActionView();
            actionView.setOnClickListener(new MenuItemClickListener(this, item));
        }

        // Non-regular scenes still get a built menu, but the bar is hidden; INVISIBLE keeps the
        // space it takes in the layout.
        if (scene.getType2() != SceneType.SceneTypeRegular) {
            toolbarMenuView.setVisibility(View.INVISIBLE);
        } else {
            toolbarMenuView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pops the child back stack down to a single entry, climbs currentCell to its top ancestor and
     * takes the grid page now in the container as cellPage; it does nothing when currentCell is
     * null.
     */
    private void popToRoot() {

        if (currentCell == null) {
            return;
        }

        FragmentManager childManager = getManager();

        while (childManager.getBackStackEntryCount() >1 ) {
            childManager.popBackStackImmediate();
        }

        while (currentCell.getParent() != null) {
            currentCell = currentCell.getParent();
        }

        // After the pops the container holds the first grid page again; the cast requires it to be
        // a UnitGridPage.
        cellPage = (UnitGridPage) childManager.findFragmentById(R.id.container);
    }

    private int getContainerId2() {
        // On a tablet, inside a non-root cell whose grid page is a top popup, content goes into
        // that page's own container; in every other case it goes into this page's container.
        if (getCasa().isTablet() && (currentCell.getParent() != null) && cellPage.isTopPopup()) {
            return  cellPage.getContainerId();
        }
        return R.id.container;
    }

    private FragmentManager getChildManager2() {
        // Uses the same test as getContainerId2, so the manager and the container id it is paired
        // with always come from the same page.
        if (getCasa().isTablet() && (currentCell.getParent() != null) && cellPage.isTopPopup()) {
            return cellPage.getChildManager();
        }
        return getManager();
    }


    private void saveScene() {

        // The dirty flag is cleared before the scene is handed to the holder, then the page closes
        // the same way cancel does.
        scene.setDirty(false);
        sceneHolder.addOrUpdate(scene);

        closeScene();
    }


    private void closeScene() {
        // A regular scene closes the whole page; other scenes pop the back stack up to and
        // including the entry named ScenePage, since flag 1 is POP_BACK_STACK_INCLUSIVE.
        if (scene.getType2() == SceneType.SceneTypeRegular) {
            UiUtils.closePage(getCasa(), getParentPopup(), this);
        } else {
            FragmentManager manager = getChildManager2();
            // The pop only runs when more than one entry is on the stack.
            if (manager.getBackStackEntryCount()> 1) {
                manager.popBackStackImmediate("ScenePage", 1);
            }
        }

        // After either kind of close, the main page reloads its tabs if it exists.
        MainPage mainPage = getCasa().getUi().getMainPage();
        if (mainPage != null) {
            mainPage.reloadTabs();
        }
    }


    /**
     * Creates a popup of the given class, binds it to the scene through initSubPage and adds it to
     * the back stack under the name subPage. With keepTopBar this page becomes its parent and the
     * container id is 0, meaning no container view, so this page stays visible. Otherwise the
     * popup goes into android.R.id.content and this page is hidden, which later triggers
     * onHiddenChanged when it is shown again.
     */
    private PopupFragment addSubPage(FragmentManager manager, Class pageClass, View v, Rect f, boolean keepTopBar) {

        PopupFragment fr = PopupFragment.create(getCasa(), pageClass.getName(), keepTopBar ? this : null, v, f);

        initSubPage(pageClass, fr);

        FragmentTransaction fTr = UiUtils.beginTransaction(manager);
        fTr.add(keepTopBar ? 0 : android.R.id.content, fr, "subPage");

        if (!keepTopBar) {
            fTr.hide(this);
        }
        fTr.addToBackStack("subPage");
        fTr.commit();

        CasaLog.info(this + " added fr=" + fr);
        return fr;
    }

    /**
     * Binds a new fragment to the scene according to its class; any other class is left unbound.
     * The daylight and circadian casts need a RegularScene, and their menu items are only added
     * for unlinked regular scenes.
     */
    private void initSubPage(Class pageClass, Fragment fr) {
        if (pageClass == UnitGridPage.class) {
            ((UnitGridPage) fr).setScene(scene, currentCell, this);
            ((UnitGridPage) fr).setParentPage(this);
        } else if (pageClass == SceneSettingsPage.class) {
            ((SceneSettingsPage) fr).setScene(scene, this);
        } else if (pageClass == SceneDaylightSettingsPage.class) {
            ((SceneDaylightSettingsPage) fr).bindScene((RegularScene) scene, this);
        } else if (pageClass == SceneCircadianSettingsPage.class) {
            ((SceneCircadianSettingsPage) fr).bindScene((RegularScene) scene, this);
        }
    }


    public boolean registerFragment() { return segment == SegmentMode.SegmentSelect; }


    /**
     * Records the cell and the grid page to show, then rebuilds the segment; the page returned is
     * cellPage as showSegment left it, which may be a newly created grid page rather than fr.
     */
    public UnitGridPage showCell(Cell theCell, UnitGridPage prev, UnitGridPage fr) {

        currentCell = theCell;
        cellPage = fr;

        showSegment();

        return cellPage;
    }


    /**
     * Moves currentCell up one level, rebuilds the segment and refreshes the grid's navigation
     * without animation; at a root cell, or with no cell, it does nothing.
     */
    public void updateWindowBackground() {
        if (currentCell != null) {
            if (currentCell.getParent() != null) {
                currentCell = currentCell.getParent();
                showSegment();
                cellPage.updateNavigation(false);
            }
        }
    }

    private void showSegment() {
        // Going back to the select segment and refreshing the buttons happens before any fragment
        // change, so the bar matches the page being shown.
        segment = SegmentMode.SegmentSelect;
        updateButtons(getActionBarHelper());

        // Only regular scenes show a unit grid.
        if (scene.getType2() == SceneType.SceneTypeRegular) {

            Fragment fr = null;
            UnitView active = null;

            if (cellPage != null) {
                // The grid's active item is kept so it can be restored on the replacement page
                // below.
                active = cellPage.getActiveItem();
            }

            FragmentManager manager = getChildManager2();

            // Tablet, root cell other than the initial one and no own container: add a cell page instead of replacing it
            if (getCasa().isTablet() && (currentCell.getCellType() == CellType.CellTypeRoot) && (currentCell != initialCell) && !(cellPage.isTopPopup())) {
                // A 400 by 600 popup is added on top of the existing grid; returning here skips
                // the replace, so the old grid stays under it.
                cellPage = (UnitGridPage) addSubPage(manager, UnitGridPage.class, cellPage.getViewForCell(currentCell), PopupFragment.createRect(400, 600), true);
                return;
            }

            FragmentTransaction fTr = UiUtils.beginTransaction(manager);
            UiUtils.prepareTransaction(fTr);

            // (Re)populate the cell page
            fr = PopupFragment.create(getCasa(), UnitGridPage.class.getName(), (getCasa().isTablet() && (currentCell.getParent() != null) && (cellPage.isTopPopup())) ? cellPage.getParentPopup() : null, null, null);

            initSubPage(UnitGridPage.class, fr);
            // replace removes whatever the container held, so cellPage is pointed at the new
            // fragment right after.
            fTr.replace(getContainerId2(), fr);

            cellPage = (UnitGridPage) fr;

            // Restores the selection the old grid had, if there was one.
            if (active != null) {
                cellPage.setActiveItem(active);
            }

            // commit is asynchronous, so the new grid page is not yet attached when this method
            // returns.
            fTr.commit();

        } else {
            // Non-regular scenes open their settings directly
            openSettings(toolbarMenuView.getMenu().findItem(R.id.scene_settings));
        }
    }

    /**
     * Builds a separate PageActionBar on the given container, with minus and plus on the left and
     * settings on the right; ToolbarClickListener receives all of its taps.
     */
    void setupActionBarView(ViewGroup container) {

        PageActionBar pageActionBar = new PageActionBar(getCasa(), null, true);
        pageActionBar.attachToContainer(container);

        pageActionBar.setTitleText((String) null);

        pageActionBar.clearAll(false);

        ToolbarClickListener listener = new ToolbarClickListener(this);
        String nullString = "";
        Boolean enabled = true;
        pageActionBar.setLeftIcon(nullString, "trash", UiUtils.getDrawable(getCasa(), R.drawable.icon_minus), listener, enabled);
        pageActionBar.setLeftSecondIcon(nullString, "add", UiUtils.getDrawable(getCasa(), R.drawable.icon_plus), listener, enabled);

        // Unlinked regular scenes get a daylight text button tagged list plus settings in the
        // second right slot; other scenes get settings alone on the right.
        if (!isLinked && (scene.getType2() == SceneType.SceneTypeRegular)) {

            pageActionBar.setRightIcon(UiUtils.getString(getCasa(), R.string.daylight_title), "list", null, listener, enabled);
            pageActionBar.setRightSecond(nullString, "config", UiUtils.getDrawable(getCasa(), R.drawable.icon_settings), listener, enabled);
        } else {
            pageActionBar.setRight(nullString, "config", UiUtils.getDrawable(getCasa(), R.drawable.icon_settings), listener, enabled);
        }
    }

    @Override
    public void unitDeselected(Unit unit) {
        // A unit is removed only in the select segment and only if the scene already uses it, so
        // deselecting an unused unit is ignored.
        if ((segment == SegmentMode.SegmentSelect) && scene.isFixtureUsed(unit)) {
            scene.onFixtureRemoved(unit);
        }
    }

    @Override
    public void unitSelected(Unit unit) {
        // Unlike deselect, there is no isFixtureUsed check; any unit selected in the select
        // segment goes to onFixtureAdded.
        if (segment == SegmentMode.SegmentSelect) {
            scene.onFixtureAdded(unit);
        }
    }

    @Override
    public void onUnitStateChanged(Unit unit) {
        // A state change reaches the scene only for units it already uses, by passing the unit to
        // onFixtureAdded again.
        if ((segment == SegmentMode.SegmentSelect) && scene.isFixtureUsed(unit)) {
            scene.onFixtureAdded(unit);
        }
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        CasaLog.info(this + "onCreateView");
        return inflater.inflate(R.layout.scene_page, container, false);
    }

    /**
     * Calls onDestroy on the given scene; null is ignored.
     */
    public void onSceneDetached(Scene2 detachedScene) {
        if (detachedScene != null) {
            detachedScene.onDestroy();
        }
    }

    @Override
    public void onSceneChanged(Scene2 changedScene) {

        FragmentManager manager = getChildManager2();
        // The cast requires the container to hold a PopupFragment or nothing.
        PopupFragment fr = (PopupFragment) manager.findFragmentById(getContainerId2());

        // Only a change to this page's own scene while in SegmentSettings refreshes the settings
        // page; the daylight and circadian segments are not matched here.
        if ((scene == changedScene) && (segment == SegmentMode.SegmentSettings)) {
            if (fr instanceof SceneSettingsPage) {
                ((SceneSettingsPage) fr).updateWindowBackground();
            }
        }
    }

    /**
     * Must run before onSetup, since it fills every field that setup, updateToolbar and
     * showSegment read. Regular scenes start in SegmentSelect and others in SegmentSettings. A
     * linked scene starts at its site group's scene list, any other scene at its network's root
     * cell, and that cell is also kept as initialCell.
     */
    public void setScene(Scene2 sc) {
        sceneHolder = sc;
        scene = sc.getParentScene();
        isLinked = (scene.getSiteGroup() != null);
        scene.setDirty(false);
        segment = (scene.getType2() == SceneType.SceneTypeRegular) ? SegmentMode.SegmentSelect : SegmentMode.SegmentSettings;
        currentCell = isLinked ? scene.getSiteGroup().getSceneList() : scene.getNetwork().getRootCell();
        initialCell = currentCell;
    }

    /**
     * Fills the given action bar for the current segment and then sets its title; a null bar is
     * ignored.
     */
    public void updateButtons(PageActionBar pageActionBar) {

        if (pageActionBar == null) {
            return;
        }

        if (segment == SegmentMode.SegmentSelect) {

            // In the select segment, a bar other than the menu panel, or a cell other than the
            // starting one, gets a back or close button; the menu panel at the starting cell gets
            // cancel and done instead.
            if ((currentCell != initialCell) || (pageActionBar != getCasa().getUi().getMenuPanel())) {

                // On tablets the menu panel keeps whatever left button it already has.
                if (!getCasa().isTablet() || (pageActionBar != getCasa().getUi().getMenuPanel())) {

                    String leftText;
                    String leftTag;
                    Drawable icon;
                    // A group cell gets a text close button. Any other cell gets back, which on
                    // tablets has no icon and, when the cell has a parent, no text either.
                    if ((currentCell != null) && (currentCell.getCellType() == CellType.CellTypeGroup)) {
                        leftText = UiUtils.getString(getCasa(), R.string.btn_close);
                        icon = null;
                        leftTag = "close";
                    } else {
                        leftText = (getCasa().isTablet() && (currentCell.getParent() != null)) ? "" : UiUtils.getString(getCasa(), R.string.btn_back);
                        icon = getCasa().isTablet() ? null : UiUtils.getDrawable(getCasa(), R.drawable.icon_back);
                        leftTag = "back";
                    }

                    pageActionBar.setLeft(leftText, leftTag, icon, this, true);
                }
            } else {

                pageActionBar.clearAll(false);

                pageActionBar.setLeft(UiUtils.getString(getCasa(), R.string.btn_cancel), "cancel", null, this, true);
                pageActionBar.setRight(UiUtils.getString(getCasa(), R.string.btn_done_android), "done", null, this, true);
            }
         } else if (segment != null) {

            // This branch covers every settings segment; on tablets the menu panel is again left
            // unchanged.
            if (!getCasa().isTablet() || (pageActionBar != getCasa().getUi().getMenuPanel())) {

                pageActionBar.clearAll(false);

                // Regular scenes get a back-style button tagged list, which onClick treats as
                // close, and an emptied, disabled right button; animation and conditional scenes
                // get cancel and done.
                if (scene.getType2() == SceneType.SceneTypeRegular) {
                    pageActionBar.setLeft(getCasa().isTablet() ? "" : UiUtils.getString(getCasa(), R.string.btn_back), "list",
                            getCasa().isTablet() ? null : UiUtils.getDrawable(getCasa(), R.drawable.icon_back), this, true);
                    pageActionBar.setRight((String) null, (String) null, null, (View.OnClickListener) null, false);
                } else if ((scene.getType2() == SceneType.SceneTypeAnimation) || (scene.getType2() == SceneType.SceneTypeConditional)) {
                    pageActionBar.setLeft(getCasa().isTablet() ? "" : UiUtils.getString(getCasa(), R.string.btn_cancel), "cancel", null, this, true);
                    pageActionBar.setRight(UiUtils.getString(getCasa(), R.string.btn_done_android), "done", null, this, true);
                }
            }
        }

        String title = scene.name();

        // Only the menu panel's title gets a suffix: the formatted duration for animations, or the
        // member count for other non-conditional scenes, so a scene named Evening with 3 members
        // shows Evening [3].
        if (pageActionBar == getCasa().getUi().getMenuPanel()) {
            if (scene.getType2() == SceneType.SceneTypeAnimation) {
                String dur = UiUtils.formatDuration(scene.getDuration(), (String) null);
                title += " [" + dur + "]";
            } else {
                if (scene.getType2() != SceneType.SceneTypeConditional) {
                    title += " [" + scene.getMemberCount() + "]";
                }
            }
        }

        pageActionBar.setTitleText(title);
    }


    @Override
    public boolean updateNavigation(boolean animate) {

        // Buttons are refreshed only when the superclass reports that it updated navigation, and
        // its result is passed on.
        if (super.updateNavigation(animate)) {
            updateButtons(getActionBarHelper());
            return true;
        }

        return false;
    }

    /**
     * On phones a settings page hides this page (addSubPage); when it closes, this page is set up
     * again as on start, back in the select segment.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Running onSetup again also passes this page to dispatchEvent each time it becomes
            // visible.
            onSetup();
            updateNavigation(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        MainPage page = getCasa().getUi().getMainPage();

        if ((page != null)) {
            UnitGridPage soupPage = page.getUnitGridPage();

            if (soupPage != null) {
                CasaLog.info(this + " restore " + soupPage);
                // Gives the main page's grid null scene, cell and page.
                soupPage.setScene((Scene2) null, (Cell) null, (ScenePage) null);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the dispatchEvent call in onSetup.
        getCasa().getDomain().cancelEvent(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        CasaLog.info(this + " onClick view=" + v + " tag=" + v.getTag() + " id=" + v.getId());

        // Tags are compared by reference; string literals are interned, so a branch matches only
        // when the view's tag is the same literal, such as the cancel tag passed in updateButtons.
        if (v.getTag() == "cancel") {
            closeScene();
        } else if ((v.getTag() == "back") || (v.getTag() == "close")) {
            // A back or close view with nonzero width steps up one cell, while a view of zero
            // width jumps straight to the root.
            if (v.getWidth() > 0) {
                updateWindowBackground();
            } else {
                popToRoot();
            }
        } else if (v.getTag() == "done") {
            saveScene();
        } else if (v.getTag() == "config") {
            // config opens the settings page just as the toolbar's settings item does.
            openSettings(toolbarMenuView.getMenu().findItem(R.id.scene_settings));
        } else if (v.getTag() == "list") {
            // list closes the scene without saving, the same as cancel.
            closeScene();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Runs after the superclass has handled the change.
        removeFromNavigation();
    }

    @Override
    public void refresh() {
        // Builds a help sheet for the current segment and shows it on the activity's fragment
        // manager under the tag ScenePageHelp; the daylight and circadian segments fall to default
        // and get no items here.
        HelpFragment helpFragment = HelpFragment.newInstance(getCasa(), getParentPopup());

        switch (segment) {
            case SegmentSelect:
                // Inside a nested cell the first entry explains close; at a root cell it explains
                // cancel.
                if (currentCell.getParent() != null) {
                    helpFragment.addTextItem(R.string.btn_close, R.string.help_lamps_close);
                } else {
                    helpFragment.addTextItem(R.string.btn_cancel, R.string.help_scenes_edit_cancel);
                }
                helpFragment.addTextItem(R.string.btn_done_android, R.string.help_scenes_edit_done);

                helpFragment.addIconItem(R.drawable.icon_minus, R.string.help_scenes_minus, UiUtils.helpIconStyle);
                helpFragment.addIconItem(R.drawable.icon_plus, R.string.help_scenes_plus, UiUtils.helpIconStyle);
                helpFragment.addIconItem(R.drawable.icon_settings, R.string.help_scenes_edit_settings, UiUtils.helpIconStyle);
                helpFragment.addIconItem(R.drawable.icon_tap, R.string.help_scene_select_tap, UiUtils.helpIconStyle);

                // The remove-unit entry's icon depends on whether the domain's vendor is in the
                // given variant list.
                int hardwareUnitTypesIcon = getCasa().getDomain().isVendorIn(new DeviceVariants.Variant[] {DeviceVariants.Variant.Occhio})
                        ? R.drawable.minus : R.drawable.icon_minus;

                helpFragment.addIconItem(hardwareUnitTypesIcon, R.string.help_scene_remove_unit, UiUtils.helpIconStyle);

                int helpRId = currentCell.getParent() != null ? R.string.help_lamps_double_tap_group_close :
                        R.string.help_lamps_double_tap_group;

                helpFragment.addIconItem(R.drawable.icon_double_tap, helpRId, UiUtils.helpIconStyle);

                // flags[0] is containsAll called with null, flags[1] is whether color support is
                // not none, and flags[2] is hasSecondary; below they add entries in the order 0,
                // 2, 1.
                boolean[] flags = new boolean[] {scene.containsAll((int []) null), (scene.getStatus() != ColorSupport.ColorSupportNone), (scene.hasSecondary())};

                helpFragment.addIconItem(R.drawable.icon_horizontal_drag, R.string.help_scene_adjust_pan_horizontal, UiUtils.helpIconStyle);

                if (flags[0]) {
                    helpFragment.addIconItem(R.drawable.icon_vertical_drag, R.string.help_scene_adjust_pan_vertical, UiUtils.helpIconStyle);
                }

                if (flags[2]) {
                    helpFragment.addIconItem(R.drawable.icon_vertical_drag, R.string.help_scene_adjust_pan_vertical2, UiUtils.helpIconStyle);
                }

                if (flags[1]) {
                    helpFragment.addIconItem(R.drawable.icon_hold, R.string.help_scene_adjust_hold, UiUtils.helpIconStyle);
                }

                break;

            case SegmentSettings:

                // Only animation scenes get the animation entries, and the stay-on entry only when
                // the scene is not animated; every settings sheet ends with the name, hidden,
                // color and icon entries.
                if (scene.getType2() == SceneType.SceneTypeAnimation) {

                    helpFragment.addIconItem(R.drawable.icon_plus, R.string.help_scene_animation_add_scene, UiUtils.helpIconStyle);
                    helpFragment.addIconItem(R.drawable.icon_plus, R.string.help_scene_animation_add_wait, UiUtils.helpIconStyle);
                    helpFragment.addIconItem(R.drawable.icon_repeat, R.string.help_scene_repeat, UiUtils.helpIconStyle);

                    if (!scene.isAnimated()) {
                        helpFragment.addIconItem(R.drawable.icon_timer, R.string.help_scene_stayOn, UiUtils.helpIconStyle);
                    }

                    helpFragment.addIconItem(R.drawable.icon_info, R.string.help_scene_animation_info, UiUtils.helpIconStyle);
                }

                helpFragment.addIconItem(R.drawable.icon_name, R.string.help_scene_name, UiUtils.helpIconStyle);
                helpFragment.addIconItem(R.drawable.icon_toggle_switch, R.string.help_scene_hidden, UiUtils.helpIconStyle);
                helpFragment.addIconItem(R.drawable.icon_palette, R.string.help_scene_color, UiUtils.helpIconStyle);
                helpFragment.addIconItem(R.drawable.icon_scene, R.string.help_scene_icon, UiUtils.helpIconStyle);
                break;
            default:
                break;
        }

        helpFragment.show(getCasa().getSupportFragmentManager(), "ScenePageHelp");
    }


    /**
     * Maps a menu item to a settings page class and a segment, then opens that page; any other id
     * only logs, opens nothing and leaves segment unchanged.
     */
    void openSettings(MenuItem item) {
        Class pageClass = null;

        switch (item.getItemId()) {

            case R.id.scene_settings:
                pageClass = SceneSettingsPage.class;
                segment = SegmentMode.SegmentSettings;
                CasaLog.info(this + "settings selected ");
                break;

            case R.id.scene_daylight:
                pageClass = SceneDaylightSettingsPage.class;
                segment = SegmentMode.SegmentSettingsDaylight;
                CasaLog.info(this + "settings daylight selected ");
                break;

            case R.id.scene_circadian:
                pageClass = SceneCircadianSettingsPage.class;
                segment = SegmentMode.SegmentSettingsCircadian;
                CasaLog.info(this + "settings circadian selected ");
                break;

            default:
                CasaLog.info(this + "something else ");
                break;
        }

        if (pageClass != null) {
            // On tablets a settings item opens as a popup anchored at its toolbar view, and this
            // page stays visible; on phones there is no anchor and addSubPage hides this page.
            boolean isSideRail = isSettingsItem(item);
            View ancestor = isSideRail ? (View) toolbarMenuView.findViewById(item.getItemId()) : null;

            // Regular scenes use 400 by 700 for daylight or circadian and 400 by 660 for plain
            // settings; other scenes always use 450 by 700.
            int defaultWidth = scene.getType2() == SceneType.SceneTypeRegular ? ((item.getItemId() == R.id.scene_daylight) || (item.getItemId() == R.id.scene_circadian)) ? 400 : 400 : 450;
            int defaultHeight = scene.getType2() == SceneType.SceneTypeRegular ? ((item.getItemId() == R.id.scene_daylight) || (item.getItemId() == R.id.scene_circadian)) ? 700 : 660 : 700;
            Rect rect = PopupFragment.createRect(defaultWidth, defaultHeight);

            // Always uses this page's own manager, unlike showSegment, which may use the nested
            // grid's manager.
            addSubPage(getManager(), pageClass, ancestor, rect, isSideRail);
        }
    }

    private boolean isSettingsItem(MenuItem item) {
        int id = item.getItemId();
        return getCasa().isTablet() && (id == R.id.scene_settings || id == R.id.scene_daylight || id == R.id.scene_circadian);
    }

    void onMenuAction(MenuItem menuItem) {

        switch (menuItem.getItemId()) {

            case R.id.scene_settings:
                openSettings(menuItem);
                break;

            case R.id.scene_daylight: {
                // Daylight and circadian first pass the network and a firmware protocol value to
                // showNetworkUpgrade; when it returns true the settings page is not opened.
                if (getCasa().getUi().showNetworkUpgrade(scene.getNetwork(), this, menuItem.getActionView(), FirmwareProtocol.ProtocolVersionWithDaylight.getValue())) {
                    return;
                }
                openSettings(menuItem);
                break;
            }

            case R.id.scene_circadian: {
                if (getCasa().getUi().showNetworkUpgrade(scene.getNetwork(), this, menuItem.getActionView(), FirmwareProtocol.ProtocolVersionWithCircadian.getValue())) {
                    return;
                }
                openSettings(menuItem);
                break;
            }

            // Select all and deselect all act on the current grid page and do nothing before one
            // exists.
            case R.id.scene_select_all:
                if (cellPage != null) {
                    cellPage.selectCells(true);
                }
                break;
            case R.id.scene_deselect_all:
                if (cellPage != null) {
                    cellPage.selectCells(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the page and its menu item so that a click on the item's custom action view reaches
     * onMenuAction with that item.
     */
    static class MenuItemClickListener implements View.OnClickListener {

        private final ScenePage page;
        private final MenuItem item;

        MenuItemClickListener(ScenePage scenePage, MenuItem menuItem) {
            page = scenePage;
            item = menuItem;
        }

        @Override
        public void onClick(View v) {
            page.onMenuAction(item);
        }
    }

    @Override
    public String toString() {
        // Used as the prefix of the log lines above, so this + "settings selected " logs as
        // ScenePage: settings selected.
        return "ScenePage: ";
    }

}
