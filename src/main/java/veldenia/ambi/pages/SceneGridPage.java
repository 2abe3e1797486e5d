/*
 * Shows scenes as a grid of SceneView items, or as an empty-state view when there are none.
 * createChildView counts the scenes once and picks the layout. onSetup then compares a fresh count
 * and the shown view against that choice, and calls removeFromNavigation to rebuild whenever they
 * differ. Scene add and remove events redraw the grid or force the same rebuild. The action bar
 * buttons move the page in and out of edit mode through role requests. clearGridView resets all
 * cached view state and must run before the page is rebuilt or destroyed.
 */
package veldenia.ambi.pages;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.model.AccessRole;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Scene2;
import veldenia.ambi.model.Site;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

/**
 * Scene grid for either a single network or a site. The page rebuilds itself
 * through removeFromNavigation whenever its counted scenes or its views no longer match.
 */
public class SceneGridPage extends PopupFragment implements View.OnClickListener, Refreshable {

    /**
     * When true, the action bar shows done and add, the scene lists are fetched with this flag,
     * and the help lists the edit gestures. finishEditing and registerFragment set it back to
     * false.
     */
    boolean editMode;
    /**
     * Cached result of updateWindowBackground. clearGridView and onSceneRemoved null it, so the
     * next call rebuilds the list from the model.
     */
    ArrayList<Scene2> sceneCache;
    /**
     * The grid layout is inflated once and then reused by createChildView. onSetup compares it
     * with getView() to tell whether the grid layout is really on screen.
     */
    private View pageView;
    GridView gridView;
    Network2 network;
    Site site;
    private BaseAdapter adapter;
    /**
     * A value of -1 means not yet counted. createChildView fixes the count, and onSetup rebuilds
     * when the live count differs. For example, a page created with 3 scenes that now has 4 sees 3
     * != 4 and is rebuilt.
     */
    private int sceneCount = -1;

    int dragStartIndex = -1;
    int dropIndex = -1;
    int touchIndex = -1;

    /**
     * Guarded by synchronizing on the list itself. Readers should use snapshotGridItems rather
     * than iterating it directly.
     */
    final List<SceneView> gridItems = new ArrayList<SceneView>();

    /**
     * The last event seen by onDragMoved. Handing the same event object in again does not redraw
     * the grid a second time.
     */
    private DragEvent lastDragEvent;

    /**
     * The site's role is checked before the network's when both are set. With neither set, managing
     * is refused.
     */
    private boolean canManageScenes() {
        if (site != null)
            return site.getRole().includes(AccessRole.RoleManager);
        if (network != null)
            return network.isManager();
        return false;
    }

    /**
     * Unbinds every SceneView still attached to the grid before detaching the adapter. It then
     * drops the grid, adapter, view, count and cache, so the next createChildView and onSetup
     * start from scratch.
     */
    private void clearGridView() {
        if (gridView != null) {
            int count = gridView.getChildCount();
            for (int i = 0; i < count; i++) {
                SceneView view = SceneView.from(gridView.getChildAt(i));
                if (view != null) view.unbind();
            }
            gridView.setAdapter(null);
            gridView.invalidateViews();
            gridView = null;
        }
        adapter = null;
        pageView = null;
        sceneCount = -1;
        sceneCache = null;
        // This undoes the dispatchEvent(this) made in onSetup, so a cleared page leaves no pending
        // event behind.
        getCasa().getDomain().cancelEvent(this);
    }


    private void finishEditing() {
        editMode = false;
        // A null event always passes the check in onDragMoved, which forces a redraw and also
        // clears lastDragEvent.
        onDragMoved(null);
        if (gridView != null) {
            int count = gridView.getChildCount();
            for (int i = 0; i < count; i++) {
                SceneView view = SceneView.from(gridView.getChildAt(i));
                if (view != null) view.hide();
            }
        }
        updateActionBar();
    }

    /**
     * Returns null when the site's network list is null or empty. Otherwise it returns the last
     * network in the list.
     */
    private Network2 getLastNetwork(Site site) {
        List<Network2> networks = site.getNetworks();
        if (networks != null && networks.size() > 0)
            return networks.get(networks.size() - 1);
        return null;
    }

    /**
     * A network requests the role, and DragResetCallback gets the answer. A site that already has
     * the manager role gets the callback at once with true. In every other case nothing is called.
     */
    final void requireManagerRole() {
        ResultListener callback = new DragResetCallback(this);
        if (network != null) network.requestRole(AccessRole.RoleManager, callback);
        else if (site != null && site.getRole().includes(AccessRole.RoleManager))
            callback.onResult(true);
    }

    /**
     * A network requests the admin role. A site that already includes the manager role reports
     * success directly.
     */
    private void requireAdminRole() {
        ResultListener callback = new OnBluetoothStateListener(this);
        if (network != null) network.requestRole(AccessRole.RoleAdmin, callback);
        else if (site != null && site.getRole().includes(AccessRole.RoleManager))
            callback.onResult(true);
    }

    /**
     * Shows the scene type names from the scenetypes array in a list dialog that has only a cancel
     * button. The listener is attached after the dialog is shown, because AddOpenListener needs
     * the dialog handle.
     */
    final void showSceneTypePicker() {
        LayoutInflater inflater = LayoutInflater.from(getCasa());
        View contentView = inflater.inflate(R.layout.layout_dialog_listview, null);
        RecyclerView list = (RecyclerView) contentView.findViewById(R.id.dialog_list_view);
        final NameDialogAdapter adapter = new NameDialogAdapter(getCasa(), getCasa().getResources().getTextArray(R.array.scenetypes));
        list.setAdapter(adapter);
        androidx.appcompat.app.AlertDialog.Builder builder = UiUtils.createDialog(getCasa(), -1, null, -1, null, -1, null,
                R.string.btn_cancel, null);
        builder.setView(list);
        UiUtils.DialogHandle dialog = UiUtils.showNameDialog(getCasa(), "sceneName", builder, true);
        adapter.setListener(new AddOpenListener(this, list, dialog));
    }

    /**
     * Copies the list under its lock, so the caller can iterate while other threads change
     * gridItems.
     */
    final List<SceneView> snapshotGridItems() {
        synchronized (gridItems) {
            return new ArrayList<SceneView>(gridItems);
        }
    }


    /**
     * The bar is cleared first in every case. In view mode, a user who cannot manage scenes
     * returns early and so is left with an empty bar.
     */
    final void updateActionBar() {
        PageActionBar bar = getActionBarHelper();
        if (bar == null) return;
        bar.clearAll(false);
        if (editMode) {
            String done = UiUtils.getString(getCasa(), R.string.btn_done_android);
            bar.setRight(done, "done", null, this, true);
            Drawable add = UiUtils.getDrawable(getCasa(), R.drawable.icon_add);
            bar.setLeft("", "add", add, this, true);
        } else {
            if (!canManageScenes())
                return;
            String edit = UiUtils.getString(getCasa(), R.string.btn_edit_android);
            bar.setRight(edit, "edit", null, this, true);
            bar.setLeft(null, null, null, null, false);
        }
    }

    @Override
    void onSetup() {
        View view = getView();
        if (view == null) return;
        // Count the scenes afresh, but keep a cached list that was already set
        ArrayList<Scene2> cache = sceneCache;
        sceneCache = null;
        List<Scene2> scenes = updateWindowBackground();
        if (cache != null)
            sceneCache = cache;
        // The count fixed by createChildView decided which layout exists. If a scene was added or
        // removed since then, that layout is wrong. For example, an empty page with 0 scenes that
        // now has 1 is rebuilt to show the grid.
        if (sceneCount != scenes.size()) {
            removeFromNavigation();
            return;
        }
        getCasa().getDomain().dispatchEvent(this);
        // The empty-state button only appears, and only gets a click handler, for users who can
        // manage scenes. In onClick it leads to requireAdminRole.
        if (sceneCount == 0) {
            TextView button = (TextView) view.findViewById(R.id.unit_empty_button);
            int color = UiUtils.getResources(getCasa()).getColor(getCasa().getUi().isLegacyVendor() ? R.color.highlightColorDark : R.color.highlightColor);
            button.setTextColor(color);
            button.setText(R.string.scenes_emptyButton);
            button.setVisibility(canManageScenes() ? View.VISIBLE : View.GONE);
            if (button.getVisibility() == View.VISIBLE)
                button.setOnClickListener(this);
            TextView label = (TextView) view.findViewById(R.id.unit_empty_label);
            label.setText(R.string.scenes_emptyNote);
            ImageView image = (ImageView) view.findViewById(R.id.unit_empty_lamp);
            Resources resources = UiUtils.getResources(getCasa());
            image.setImageBitmap(BitmapFactory.decodeResource(resources, R.drawable.big_scene));
            UiUtils.applyTint(getCasa(), image, true);
        } else {
            // The scenes exist but the view on screen is not the stored grid layout, so the page
            // is rebuilt instead of binding into the wrong view.
            if (pageView != view) {
                removeFromNavigation();
                return;
            }
            // A reused adapter is invalidated so every cell rebinds to the current scene list.
            BaseAdapter adapter = this.adapter;
            if (adapter == null) {
                adapter = new SceneGridAdapter(this);
                this.adapter = adapter;
            } else
                adapter.notifyDataSetInvalidated();
            GridView gridView = this.gridView;
            // The touch and drag listeners are attached only when the grid is first found. Later
            // passes reuse the grid and just re-set the adapter.
            if (gridView == null) {
                gridView = this.gridView = (GridView) getView().findViewById(R.id.unit_grid);
                // A grid layout without the grid id cannot be set up, so the page is rebuilt
                // rather than left half built.
                if (gridView == null) {
                    removeFromNavigation();
                    return;
                }
                UiUtils.setupGrid(getCasa(), this.getParentPopup(), gridView);
                gridView.setAdapter(adapter);
                if (getCasa().getUi().isOcchioOrEasilite())
                    UiUtils.configureGrid(getCasa(), gridView, false);
                else
                    UiUtils.configureGrid(getCasa(), gridView);
                gridView.setOnTouchListener(new TouchDispatcher(this));
                gridView.setOnDragListener(new DragListener(this));
            } else {
                gridView.setAdapter(adapter);
                gridView.invalidateViews();
            }
        }
    }

    /**
     * State is cleared every time, but the superclass step runs only while the page is visible.
     */
    @Override
    public void removeFromNavigation() {
        CasaLog.info(this + " createViews");
        clearGridView();
        if (isVisible())
            super.removeFromNavigation();
    }


    /**
     * Returns the cached list if one is set. Otherwise it builds the list from the network's sorted
     * scenes or the site's scenes, passing editMode, and the list is empty when neither is set.
     * The returned list is the cache itself, so callers must not modify it.
     */
    public ArrayList<Scene2> updateWindowBackground() {
        if (sceneCache != null)
            return sceneCache;
        ArrayList<Scene2> scenes = new ArrayList<Scene2>();
        if (network != null)
            scenes.addAll(network.getSortedScenes(editMode));
        else if (site != null)
            scenes.addAll(site.getScenes(editMode));
        sceneCache = scenes;
        return sceneCache;
    }

    /**
     * Only leaves edit mode. The action bar and the grid are not refreshed here.
     */
    public void registerFragment() {
        editMode = false;
    }


    /**
     * A redraw happens when the event is null or is a different object from the last one, and only
     * once both grid and adapter exist. lastDragEvent is updated even when no redraw happens.
     */
    public void onDragMoved(DragEvent event) {
        if (gridView != null && adapter != null)
            if (event == null || event != lastDragEvent) {
                CasaLog.info(this + " moved");
                adapter.notifyDataSetInvalidated();
                gridView.invalidateViews();
            }
        lastDragEvent = event;
    }

    /**
     * The model is stored even without a view. With a view and at least one of network or site
     * set, any existing grid is cleared and set up again. When both are null, only the fields
     * change.
     */
    public void setModel(Network2 network, Site site) {
        this.network = network;
        this.site = site;
        if (getView() == null) return;
        if (this.network != null || this.site != null) {
            if (adapter != null && gridView != null)
                clearGridView();
            onSetup();
        }
    }


    @Override
    public void onSceneAdded(Scene2 scene) {
        // A network page takes only scenes of that exact network object. A site page takes any
        // scene whose site scene id is positive.
        if ((network != null && scene.getNetwork() == network) || (site != null && scene.getSiteSceneId() > 0)) {
            if (adapter != null && gridView != null) {
                CasaLog.info(this + " sceneWasAdded " + scene + " at " + scene.position());
                adapter.notifyDataSetInvalidated();
                gridView.invalidateViews();
                highlightPosition = scene.position();
            } else {
                // Without an adapter and grid, the page is showing the empty state, so it is
                // rebuilt to show the new scene.
                removeFromNavigation();
            }
        }
    }


    /**
     * Grid position to highlight, or -1 for none. onSceneAdded sets it from the added scene.
     */
    int highlightPosition = -1;


    /**
     * The layout is chosen by sceneCount, which is only computed when it is -1. A count left over
     * from earlier therefore stays in force until clearGridView resets it.
     */
    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CasaLog.info(this + "onCreateView");
        if (sceneCount == -1)
            sceneCount = updateWindowBackground().size();
        if (sceneCount > 0) {
            CasaLog.info(this + "onCreateView " + sceneCount);
            if (pageView == null) {
                pageView = inflater.inflate(R.layout.unit_grid_page, container, false);
            } else {
                // A view with a parent cannot be added to another parent, so the reused grid is
                // detached from its old container first.
                if (pageView.getParent() != null) {
                    ((ViewGroup) pageView.getParent()).removeView(pageView);
                }
                CasaLog.info("return old view " + pageView);
            }
            return pageView;
        }
        pageView = null;
        CasaLog.info(this + "onCreateView 0");
        // The empty layout is wrapped in a ScrollView with fillViewport, so it fills the screen
        // yet can scroll on short screens. pageView is nulled first, so no grid is reused later.
        ScrollView scroll = new ScrollView(getCasa());
        View child = inflater.inflate(R.layout.unit_empty_page, container, false);
        scroll.addView(child);
        scroll.setFillViewport(true);
        return scroll;
    }

    @Override
    public void onSceneRemoved(Scene2 scene) {
        // For a site, only scenes of its last network are handled here.
        if ((network != null && scene.getNetwork() == network) || (site != null && scene.getSiteSceneId() > 0
                && getLastNetwork(site) == scene.getNetwork())) {
            sceneCache = null;
            // The list is rebuilt after the cache was cleared. If the last scene went away, for
            // example 1 scene becoming 0, the page is rebuilt into the empty state instead of
            // redrawing an empty grid.
            if (adapter != null && gridView != null && updateWindowBackground().size() > 0) {
                adapter.notifyDataSetInvalidated();
                gridView.invalidateViews();
            } else {
                removeFromNavigation();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing after the view is destroyed unbinds the scene views and drops references to the
        // dead view tree.
        clearGridView();
    }

    @Override
    public boolean updateNavigation(boolean isVisible) {
        // The action bar is rebuilt only when the superclass reports the navigation update as
        // taking effect.
        if (super.updateNavigation(isVisible)) {
            updateActionBar();
            return true;
        }
        return false;
    }


    @Override
    public void onClick(View view) {
        // Tags are compared by identity. This works because they are the same string literals
        // passed to setRight and setLeft, and Java interns string literals.
        if (view.getTag() == "edit") {
            // Edit mode is not entered here. The role request's DragResetCallback receives the
            // answer.
            requireManagerRole();
        } else if (view.getTag() == "done") {
            PageActionBar bar = getActionBarHelper();
            if (bar != null) {
                String edit = UiUtils.getString(getCasa(), R.string.btn_edit_android);
                bar.setRight(edit, "edit", null, this, true);
                bar.setLeft(null, null, null, null, false);
            }
            // The bar is set to edit first, and finishEditing then rebuilds it through
            // updateActionBar, which drops the edit button for users who cannot manage scenes.
            finishEditing();
        } else if (view.getTag() == "add") {
            onAddClicked();
        } else if (view.getId() == R.id.unit_empty_button) {
            requireAdminRole();
        }
    }


    private void onAddClicked() {
        showSceneTypePicker();
    }

    @Override
    public void refresh() {
        // The help items depend on the mode: edit gestures in edit mode, otherwise the browse
        // gestures, plus the edit entry for managers.
        HelpFragment fragment = HelpFragment.newInstance(getCasa(), getParentPopup());
        if (editMode) {
            fragment.addIconItem(R.drawable.icon_add, R.string.help_scenes_edit_add, UiUtils.iconFilter);
            fragment.addTextItem(R.string.btn_done_android, R.string.help_scenes_edit_done);
            fragment.addIconItem(R.drawable.icon_tap, R.string.help_scenes_edit_tap, UiUtils.iconFilter);
            fragment.addIconItem(R.drawable.icon_hold, R.string.help_scenes_edit_copy, UiUtils.iconFilter);
            fragment.addIconItem(R.drawable.icon_omnidirectional_drag, R.string.help_scenes_edit_drag, UiUtils.iconFilter);
            fragment.addIconItem(R.drawable.icon_delete, R.string.help_scenes_edit_delete, UiUtils.iconFilter);
        } else {
            if (canManageScenes())
                fragment.addTextItem(R.string.btn_edit_android, R.string.help_scenes_edit);
            fragment.addIconItem(R.drawable.icon_tap, R.string.help_scenes_tap, UiUtils.iconFilter);
            fragment.addIconItem(R.drawable.icon_double_tap, R.string.help_lamps_double_tap_scene, UiUtils.iconFilter);
            fragment.addIconItem(R.drawable.icon_horizontal_drag, R.string.help_scenes_pan, UiUtils.iconFilter);
            fragment.addIconItem(R.drawable.icon_info, R.string.help_scenes_general1, UiUtils.iconFilter);
            fragment.addIconItem(R.drawable.icon_info, R.string.help_scenes_general2, UiUtils.iconFilter);
            fragment.addIconItem(R.drawable.icon_info, R.string.help_scenes_general3, UiUtils.iconFilter);
        }
        fragment.show(getCasa().getSupportFragmentManager(), "SceneGridPage");
    }

    @Override
    public String toString() {
        // Used as the prefix of this page's log lines.
        return "SceneGridPage: ";

    }
}
