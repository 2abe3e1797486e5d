/*
 * Shows one photo full-screen as a popup, with an optional horizontal strip above it listing the
 * scenes that use the photo, and an action bar that switches between viewing and editing. setup
 * supplies the photo and host, which onSetup, updateActionBar and the click handlers read without
 * null checks. onSetup rebuilds the whole content each time it runs but keeps one PhotoView, and
 * the bar buttons route back through onClick. Selection arrives through unitSelected and
 * unitDeselected and is reapplied on each rebuild, while orientationLocked decides whether leaving
 * the page forces portrait again.
 */
package veldenia.ambi.pages;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import veldenia.ambi.model.AccessRole;
import veldenia.ambi.model.Photo;
import veldenia.ambi.model.Scene2;
import veldenia.ambi.model.Unit;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

public class BigPhotoFragment extends PopupFragment implements DeviceChangeListener, FragmentHost, View.OnClickListener, Refreshable {
    /**
     * When true, updateWindowBackground leaves the activity orientation alone instead of forcing
     * portrait; it is set for a rotated phone in hasUnitsToShow and on removal while visible, and
     * cleared by goBack.
     */
    private boolean orientationLocked = false;
    /**
     * Holds the fragment last passed to setAttachedFragment, which getAttachedFragment returns.
     */
    private androidx.fragment.app.Fragment fragmentManager;
    /**
     * A control whose item is reselected in the photo view on the next onSetup, then cleared so it
     * applies only once.
     */
    ControlView pendingState;
    /**
     * Unit last reported through unitSelected; it is reapplied to the photo view on rebuild and
     * enables the trash button in edit mode.
     */
    Unit selectedItem;
    PhotoView photoView;
    private boolean editMode;
    private Photo project;
    private GalleryPage host;
    /**
     * Set by markConfigChanged; the next onSetup consumes it and reloads instead of building
     * views.
     */
    private boolean configChanged;

    /**
     * The domain flag is set before the help is shown, so the hint appears only while the flag is
     * still false.
     */
    private void showHelpOnce() {
        if(!getCasa().getDomain().isPhotoViewAddHintShown()) {
            getCasa().getDomain().setPhotoViewAddHintShown(true);
            showEditHelp();
        }
    }

    /**
     * The flag is set first so that the action bar rebuild at the end shows the edit buttons.
     */
    final void startEditing() {
        editMode = true;
        if(photoView != null)
            photoView.enterEditMode();
        showHelpOnce();
        updateActionBar();
    }

    /**
     * Clears the orientation lock before asking the host to update, so portrait can be requested
     * again.
     */
    private void goBack() {
        orientationLocked = false;
        host.updateWindowBackground();
    }

    private void finishEditing() {
        editMode = false;
        updateActionBar();
        if(photoView != null)
            photoView.exitEditMode();
    }

    /**
     * Does not enter edit mode itself; it only requests the manager role on the network, with a
     * GearAnimationListener for this page as the callback.
     */
    private void requestRoleManager() {
        CasaLog.info(this + "onEdit");
        project.getNetwork().requestRole(AccessRole.RoleManager, new GearAnimationListener(this));
    }

    /**
     * Acts on the selected control only; with no photo view or no selection nothing happens.
     */
    private void trashPhoto() {
        ControlView item = null;
        if(photoView != null)
            item = photoView.getSelectedItem();
        if(item != null)
            item.getItem().notifyGroup();
    }

    private void showEditHelp() {
        HelpFragment fragment = HelpFragment.newInstance(getCasa(), getParentPopup());
        fragment.addIconItem(veldenia.regent.R.drawable.icon_add, veldenia.regent.R.string.help_photo_edit_add, UiUtils.iconFilter);
        fragment.show(getCasa().getSupportFragmentManager(), "BigPhotoShortHelp");
    }

    /**
     * On a phone whose display is missing or not at rotation 0, this sets orientationLocked and
     * returns false without looking at scenes. Otherwise it returns true as soon as one sorted
     * scene uses the current photo, and false if none does.
     */
    private boolean hasUnitsToShow(View v) {
        orientationLocked = false;
        if(!getCasa().isTablet()) {
            if(v.getDisplay() == null || v.getDisplay().getRotation() != 0) {
                orientationLocked = true;
                return false;
            }
        }
        for(Scene2 scene: project.getNetwork().getSortedScenes(false)) {
            if(scene.usesScene(project))
                return true;
        }
        return false;
    }

    /**
     * Rebuilds every bar item from scratch, so it can follow any change of mode or selection; with
     * no bar there is nothing to update.
     */
    private void updateActionBar() {
        final PageActionBar bar = getActionBarHelper();
        if(bar == null)
            return;
        bar.clearAll(false);
        bar.setTitleText("");
        if(editMode) {
            bar.setLeftIcon("", "add", UiUtils.loadDrawable(getCasa(), veldenia.regent.R.drawable.icon_add), this, true);
            // The trash icon is enabled only while a unit is selected.
            bar.setLeftSecondIcon("", "trash", selectedItem == null
                            ? UiUtils.loadDrawable(getCasa(), veldenia.regent.R.drawable.icon_trash)
                            : UiUtils.loadDrawable(getCasa(), veldenia.regent.R.drawable.icon_trash)
                    , this, selectedItem != null);

            bar.setRight(UiUtils.resolveString(getCasa(),veldenia.regent.R.string.btn_done_android), "done", null, this, true);
            bar.setBackListener(this);
        } else {
            bar.setLeft(UiUtils.resolveString(getCasa(),veldenia.regent.R.string.btn_close), "back", null, this, true);
            // View mode hides both left icons, and Edit appears only for a manager of a non-null
            // network.
            bar.setLeftIcon(null, null, null, null, false);
            bar.setLeftSecondIcon(null, null, null, null, false);
            if(project.getNetwork() != null && project.getNetwork().isManager())
                bar.setRight(UiUtils.resolveString(getCasa(),veldenia.regent.R.string.btn_edit_android), "edit", null, this, true);
        }
    }

    /**
     * Opens a single-selection unit grid rooted at the network's root cell with this page as
     * parent, and registers it on the host as the attached fragment. It gives up if there is no
     * current page or the page cannot be created.
     */
    private void showUnitPicker(View view) {
        if(getCasa().getUi().getCurrentPage() == null)
            return;
        UnitGridPage page = (UnitGridPage) create(getCasa(), UnitGridPage.class.getName(), this, view, createRect(360, 600));
        if(page == null)
            return;

        page.setViewModeValue(UnitViewMode.UnitViewModeSelectSingle);
        page.setNetworkSite(project.getNetwork(), null, project.getNetwork().getRootCell());
        page.setParentPage(this);
        getCasa().getUi().showFragment(page, "UnitGridPageSelect", true, false);
        host.setAttachedFragment(page);
    }

    @Override
    void onSetup() {
        // A pending configuration change replaces the build: onConfigurationChanged(null) skips
        // the superclass call and, if the page is visible, starts a ConfigReloadRunnable on a new
        // thread.
        if(configChanged) {
            configChanged = false;
            onConfigurationChanged(null);
            return;
        }
        // Phones follow the sensor while the photo is shown; updateWindowBackground may later
        // force portrait.
        if(!getCasa().isTablet()) {
            getCasa().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        View v = getView();
        if(v == null)
            return;
        LinearLayout stack = (LinearLayout) v;
        // The root from createChildView is emptied, so each call rebuilds the whole content.
        stack.removeAllViews();

        if(hasUnitsToShow(v)) {
            float density = UiUtils.getResources(getCasa()).getDisplayMetrics().density;
            // Sizes are multiples of 8dp rounded to pixels: at density 1.5, dp8 is 12, which gives
            // 36 px padding, 36 x 120 px transparent dividers and scene cells 108 px wide by 150
            // px high (12 * 12 + 6).
            int dp8 = Math.round(8 * density);

            HorizontalScrollView scroll = new HorizontalScrollView(getCasa());
            final LinearLayout units = new LinearLayout(getCasa());
            units.setOrientation(LinearLayout.HORIZONTAL);
            units.setPadding(dp8 * 3, dp8 * 3, dp8 * 3, dp8 * 3);
            scroll.setFillViewport(false);
            scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
            scroll.addView(units);
            stack.addView(scroll);

            units.setDividerPadding(dp8);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(Color.TRANSPARENT);
            drawable.setSize(dp8 * 3, dp8 * 10);
            units.setDividerDrawable(drawable);
            units.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

            // Uses the same list call and usesScene filter as hasUnitsToShow.
            for(Scene2 scene: project.getNetwork().getSortedScenes(false)) {
                if(!scene.usesScene(project))
                    continue;
                SceneView sv = new SceneView(getCasa());
                ViewGroup v2 = (ViewGroup) getCasa().getLayoutInflater().inflate(veldenia.regent.R.layout.scene, null);
                units.addView(v2, dp8 * 9, dp8 * 12 + dp8/2);
                sv.bind(scene, v2, null, false);
            }
        }
        RelativeLayout v2 = (RelativeLayout) getCasa().getLayoutInflater().inflate(veldenia.regent.R.layout.photo, null);
        // The PhotoView survives rebuilds and is only rebound; onHide disposes it and sets it to
        // null.
        if(photoView == null)
            photoView = new PhotoView(getCasa());
        photoView.bind(project, v2, stack, null, editMode, this);
        stack.addView(v2);
        stack.setVisibility(View.INVISIBLE); // show only when the layout is stable
        stack.addOnLayoutChangeListener(new ContainerLayoutListener(this, stack));

        // Restored after bind, against the photo just bound.
        if(pendingState != null) {
            photoView.setSelectedItem(photoView.findItem(pendingState.getItem()));
            pendingState = null;
        }
        if(selectedItem != null)
            photoView.unitSelected(selectedItem);

        if(editMode)
            showHelpOnce();
    }

    @Override
    public void removeFromNavigation() {
        CasaLog.info(this + "createViews");
        // Only a visible page locks the orientation and leaves navigation; otherwise the call does
        // nothing.
        if(isVisible()) {
            orientationLocked = true;
            super.removeFromNavigation();
        }
    }

    @Override
    boolean allowsDismiss() {
        return true;
    }

    public void updateWindowBackground() {
        // Forces portrait unless the orientation is locked or the UI is busy.
        if(!orientationLocked && !getCasa().getUi().isBusy())
            getCasa().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public Photo registerFragment() {
        return project;
    }

    public void markConfigChanged() {
        configChanged = true;
    }

    @Override
    public void setAttachedFragment(androidx.fragment.app.Fragment fm) {
        this.fragmentManager = fm;
        host.setAttachedFragment(fm);
    }

    @Override
    public void unitDeselected(Unit item) {
        // Clears only if the same instance was selected, so deselecting another unit keeps the
        // current selection.
        if(selectedItem == item)
            selectedItem = null;
    }

    public void setup(Photo project, boolean editMode, GalleryPage host) {
        this.project = project;
        this.editMode = editMode;
        this.host = host;
        selectedItem = null; // don't keep state on a changed photo view
    }

    @Override
    public void unitSelected(Unit item) {
        selectedItem = item;
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CasaLog.info(this + "onCreateView ");
        final LinearLayout stack = new LinearLayout(getCasa());
        stack.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        stack.setOrientation(LinearLayout.VERTICAL);
        stack.setGravity(Gravity.CENTER_VERTICAL);
        return stack;
    }

    public void setProject(Photo project) {
        // A null photo is ignored, keeping the current one.
        if(project != null)
            this.project = project;
    }

    @Override
    public boolean updateNavigation(boolean animated) {
        // The bar is rebuilt only when the superclass reports that the navigation update took
        // effect.
        if(super.updateNavigation(animated)) {
            updateActionBar();
            return true;
        }
        return false;
    }

    @Override
    public void onHide() {
        super.onHide();
        updateWindowBackground();
        if(photoView != null) {
            photoView.dispose();
            photoView = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view's tag, whose values match the identifiers given to the action bar
        // in updateActionBar; any other tag is ignored.
        if(v.getTag() == "back")
            goBack();
        else if(v.getTag() == "edit")
            requestRoleManager();
        else if(v.getTag() == "add")
            showUnitPicker(v);
        else if(v.getTag() == "trash")
            trashPhoto();
        else if(v.getTag() == "done")
            finishEditing();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A null config comes from onSetup, where there is no new configuration to hand the
        // superclass; the reload runs only while the page is visible.
        if(newConfig != null)
            super.onConfigurationChanged(newConfig);
        if(!isVisible())
            return;
        new Thread(new ConfigReloadRunnable(this)).start();
    }

    @Override
    public androidx.fragment.app.Fragment getAttachedFragment() {
        return fragmentManager;
    }

    @Override
    public void refresh() {
        // The help content depends on the mode: edit mode lists done, add, trash, tap, drag and
        // pinch, while view mode lists back, edit and the two gesture hints.
        HelpFragment fragment = HelpFragment.newInstance(getCasa(), getParentPopup());
        if(editMode) {
            fragment.addTextItem(veldenia.regent.R.string.btn_done_android, veldenia.regent.R.string.help_photo_edit_done);
            fragment.addIconItem(veldenia.regent.R.drawable.icon_add, veldenia.regent.R.string.help_photo_edit_add, UiUtils.iconFilter);
            UiUtils.loadDrawable(getCasa(), android.R.drawable.ic_menu_delete).setColorFilter(null);
            fragment.addIconItem(veldenia.regent.R.drawable.icon_trash, veldenia.regent.R.string.help_photo_edit_trash, UiUtils.iconFilter);
            fragment.addIconItem(veldenia.regent.R.drawable.icon_tap, veldenia.regent.R.string.help_photo_edit_tap, UiUtils.iconFilter);
            fragment.addIconItem(veldenia.regent.R.drawable.icon_omnidirectional_drag, veldenia.regent.R.string.help_photo_edit_drag, UiUtils.iconFilter);
            fragment.addIconItem(veldenia.regent.R.drawable.icon_pinch, veldenia.regent.R.string.help_photo_edit_pinch, UiUtils.iconFilter);
        } else {
            fragment.addTextItem(veldenia.regent.R.string.btn_back, veldenia.regent.R.string.help_photo_back);
            fragment.addTextItem(veldenia.regent.R.string.btn_edit_android, veldenia.regent.R.string.help_photo_edit);
            fragment.addIconItem(veldenia.regent.R.drawable.icon_gallery, veldenia.regent.R.string.help_photo_gestures, UiUtils.iconFilter);
            fragment.addIconItem(veldenia.regent.R.drawable.icon_control, veldenia.regent.R.string.help_photo_control_gestures, UiUtils.iconFilter);
        }
        fragment.show(getCasa().getSupportFragmentManager(), "BigPhotoHelp");
    }

    @Override
    public String toString() {
        // Used as the prefix of this page's log messages.
        return "BigPhoto: ";
    }
}
