/*
 * Binds one scene to one grid cell and turns the cell's input into scene actions. bind stores the
 * scene, cell and grid page and hands itself to the domain's dispatchEvent; when anything differs
 * from before, it runs bindViews to wire listeners and fill the cell. unbind clears those
 * references and calls cancelEvent. Scene updates redraw the label, image, colours and member
 * bubbles, and the bubble group's layout callback arranges them on an arc. Touches go through a
 * gesture detector whose callbacks toggle brightness, open the scene page, feed a sheet or start a
 * drag; double tap and long press first ask for the manager role.
 */
package veldenia.ambi.pages;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.model.AccessRole;
import veldenia.ambi.model.DeviceVariants;
import veldenia.ambi.model.DaylightMode;
import veldenia.ambi.model.Scene2;
import veldenia.ambi.model.SceneMember;
import veldenia.ambi.model.SceneType;
import veldenia.ambi.model.Site;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * SceneView serves as an intermediate (glue) object that fuses together the data (model), the ui (adapter view)
 * as well as the interaction handling provided by the SceneGridPage.
 */
public class SceneView extends NullModelListener implements View.OnClickListener, View.OnTouchListener, View.OnLayoutChangeListener,
        View.OnDragListener, View.OnLongClickListener {

    /**
     * The bound scene; null before bind and after unbind, and most handlers return early while it
     * is null.
     */
    Scene2 scene;
    /**
     * Grid page that receives drag results and whose parent popup is the trail for a new
     * ScenePage; cleared by unbind.
     */
    SceneGridPage pageHolder;
    /**
     * True while the cell is selected: the delete button and count badge show, a tap opens the
     * scene page and a scroll starts a drag instead of feeding a sheet.
     */
    boolean selected;

    private TextView countView;
    private ViewGroup itemView;
    private TextView labelView;
    private TextView durationView;
    private ImageButton deleteButton;
    private ImageView repeatIcon;
    private ImageView sceneImage;
    /**
     * Sheet obtained during a scroll on an unselected cell; while set, move events go to its
     * handleMotion. Up, cancel, show, hide and bind clear it.
     */
    private DimmerView touchHandler;
    private GestureDetector gestureDetector;
    /**
     * Bubble edge length in pixels, computed in bind from 12 dp.
     */
    private int iconSize;
    /**
     * Set from DRAG_STARTED to DRAG_ENDED; while set, clicks and long presses do nothing and a
     * scroll cannot start a second drag.
     */
    private boolean dragging;
    /**
     * Set when a drop lands on this cell, so that DRAG_ENDED calls onDragMoved on this cell only.
     */
    private boolean dragHovered;
    /**
     * Armed by ACTION_DOWN and cleared by clicks, taps, scrolls and touch events that a sheet
     * handles; onLongClick acts only while it is still set.
     */
    private boolean longPressPending;

    private final Casa casa;

    public SceneView(Casa casa) {
        this.casa = casa;
    }

    /**
     * Makes a round badge for one member. It is tagged with the member so updateChildren and
     * onLayoutChange can tell bubbles from other children, and it is filled with getLevel used as
     * the colour. The black outline is a ninth of the icon size and the corner radius half of it;
     * e.g. a 27 px icon gets a 3 px stroke and a 13 px radius, after integer division.
     */
    private View createBubble(SceneMember member) {
        TextView fill = new TextView(itemView.getContext());
        fill.setMinimumHeight(iconSize);
        fill.setMinimumWidth(iconSize);
        fill.setTag(member);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(member.getLevel());
        drawable.setStroke(iconSize / 9, Color.BLACK);
        drawable.setCornerRadius(iconSize / 2);
        fill.setBackground(drawable);
        return fill;
    }

    /**
     * Returns the SceneView that bind stored as the view's tag, or null for a null view or any
     * other tag.
     */
    public static SceneView from(View view) {
        if (view != null) {
            Object tag = view.getTag();
            if (tag instanceof SceneView)
                return (SceneView) tag;
        }
        return null;
    }

    /**
     * Reports through the callback whether the manager role is held for this scene. Site scenes,
     * those with a site scene id above zero, answer at once from their site group's role. Scenes
     * with a network ask the network instead, passing a ChainedCallback. Any other scene gets
     * false, unless the callback is null.
     */
    private void requestManagerRole(ResultListener callback) {

        if (this.scene.getSiteSceneId() > 0) {
            Site site = this.scene.getSiteGroup();
            if (site != null && site.getRole().includes(AccessRole.RoleManager)) {
                callback.onResult(true);
                return;
            }
            // A site scene without the role reaches this point; a null callback ends here, and
            // otherwise the shared false answer below runs.
            if (callback == null)
                return;
        } else if (this.scene.getNetwork() != null) {
            // The scene, view and page are captured as they are now, so the network's answer is
            // tied to this binding even if a later bind or unbind replaces the fields.
            Scene2 theScene = this.scene;
            ViewGroup theView = itemView;
            SceneGridPage theHolder = pageHolder;
            theScene.getNetwork().requestRole(AccessRole.RoleManager, new ChainedCallback(this, theScene, theView, theHolder, callback));
            return;
        } else {
            if (callback == null)
                return;
        }
        callback.onResult(false);
    }

    /**
     * On tablets, non-regular scenes open through a fragment transaction on the page's manager.
     * Every other case goes through the UI's showFragment.
     */
    static void openScenePage(Scene2 scene, Casa casa, PopupFragment trail, SceneGridPage grid) {
        // The page is created with the given trail and receives the scene before either way of
        // showing it.
        ScenePage page = (ScenePage) PopupFragment.create(casa, ScenePage.class.getName(), trail, null, null);
        page.setScene(scene);

        if (casa.isTablet() && scene.getType2() != SceneType.SceneTypeRegular) {
            androidx.fragment.app.FragmentTransaction transaction = UiUtils.beginTransaction(page.getManager());
            // Adds the page to its manager's container under the tag ScenePage and records the
            // transaction on the back stack, so that back removes the page again.
            transaction.add(page.getContainerId(), page, "ScenePage");
            transaction.addToBackStack("ScenePage");
            transaction.commit();
        } else
            casa.getUi().showFragment(page, "ScenePage", true, false);
    }

    final Casa getCasa() {
        return this.casa;
    }

    /**
     * Tells whether an update concerns the bound scene. It returns false when nothing is bound or
     * the update is null, and true when both share a positive site scene id; otherwise it is true
     * only for the very same object. E.g. ids 7 and 7 match even for different objects, while ids
     * 0 and 0 fall through to the identity test.
     */
    private boolean isSameScene(Scene2 update) {
        Scene2 mine = this.scene;
        ViewGroup view = itemView;

        if (view == null || update == null || mine == null)
            return false;

        int siteSceneId = mine.getSiteSceneId();
        if (siteSceneId > 0 && siteSceneId == update.getSiteSceneId())
            return true;

        return update == mine;
    }

    /**
     * Acts only when the UI reports selected items hidden: it resets the count badge and passes
     * the delete button to setViewAnimated with false.
     */
    private void hideControls() {
        if (getCasa().getUi().isSelectedHidden()) {
            UiUtils.resetView((View) this.countView);
            UiUtils.setViewAnimated(this.deleteButton, false);
        }
    }

    /**
     * Removal happens only after confirmation: OK runs an OkClickListener for this view, and
     * cancel has no listener.
     */
    private void confirmRemove() {
        UiUtils.showAlert(getCasa(), "sceneRemoveAlert", R.string.scenes_reallyRemove, R.string.btn_ok, new OkClickListener(this), R.string.btn_cancel, null);
    }

    /**
     * Popup owning the grid page, used as the trail when opening a ScenePage; null when no page is
     * bound.
     */
    final PopupFragment getPageManager() {
        SceneGridPage page = this.pageHolder;
        if (page != null)
            return page.getParentPopup();
        return null;
    }

    private void refreshBackground() {
        updateColors();
    }

    /**
     * Starts a drag through UiUtils that carries the bound scene and uses the whole cell as its
     * shadow; only a drag that actually started marks the cell with drag state 0.
     */
    private void startDrag() {
        if (itemView == null || scene == null)
            return;
        if (UiUtils.startDrag(getCasa(), itemView, null, new View.DragShadowBuilder(itemView), scene, 0))
            UiUtils.setDragState(getCasa(), itemView, 0);
    }

    /**
     * Rebuilds the member bubbles under the cell's first child. Site scenes, those with a positive
     * site scene id, draw their actions, and other scenes draw their members.
     */
    private void updateChildren() {
        this.countView.setText(String.valueOf(scene.getMemberCount()));

        // While isOcchio is true, only the count changes and the existing bubbles stay.
        if (getCasa().getUi().isOcchio())
            return;

        // Remove old children.
        ViewGroup group = (ViewGroup) itemView.getChildAt(0);
        int childs = group.getChildCount();
        // Old bubbles are collected first, because removing views inside the index loop would
        // shift the children still to be read.
        ArrayList<View> garbage = new ArrayList<>();
        for (int i = 0; i < childs; ++i) {
            View child = group.getChildAt(i);
            Object tag = child.getTag();
            if (tag instanceof SceneMember)
                garbage.add(child);
        }
        for (View old : garbage) {
            group.removeView(old);
        }
        // Add a bubble for each member, at most six.
        int i = 0;
        for (SceneMember child : scene.getSiteSceneId() > 0 ? scene.getActions() : scene.getMembers()) {
            View bubble = this.createBubble(child);
            group.addView(bubble, this.iconSize, this.iconSize);
            // The half-icon vertical offset is provisional; the layout pass requested below runs
            // onLayoutChange, which moves every bubble onto the arc.
            bubble.setY(this.iconSize / 2);
            // The test reads i before it is incremented and after the add, so the loop stops once
            // i reaches 5, which is the sixth bubble.
            if ((i++) > 4) {
                break;
            }
        }
        group.requestLayout();
    }

    /**
     * Repaints the cell for the scene's active state. Special-vendor UIs tint the image, label,
     * duration, repeat icon and border, using the highlight colour when active and the label
     * colour otherwise. Other UIs fill the background with the scene's own colour, darkened when
     * the scene is inactive. It returns early when nothing is bound or the image's parent has no
     * background.
     */
    private void updateColors() {
        if (this.scene == null || itemView == null || this.sceneImage == null)
            return;

        View backgroundItem = (View) this.sceneImage.getParent();
        GradientDrawable backgroundDrawable = (GradientDrawable) backgroundItem.getBackground();

        if (backgroundDrawable == null)
            return;

        if (getCasa().getUi().isSpecialVendor()) {
            // Apply label & selection colors accordingly.
            int labels = R.color.itemlabelcolor;
            if (this.scene.isActive())
                labels = R.color.highlightColor;
            int color = UiUtils.getResources(getCasa()).getColor(labels);
            // LightingColorFilter(0, color) multiplies every channel by zero and then adds the
            // colour, so each tinted image is painted flat in that colour.
            LightingColorFilter filter = new LightingColorFilter(0, color);
            this.sceneImage.setColorFilter(filter);
            this.labelView.setTextColor(color);
            this.durationView.setTextColor(color);
            this.repeatIcon.setColorFilter(filter);
            backgroundDrawable.setStroke(2, color);
        } else {
            int color;

            // E.g. a raw colour 0x00336699 becomes 0xFF336699: OR-ing 0xff << 24 sets the alpha
            // byte and leaves the RGB bytes as they are.
            if (this.scene.isActive()) {
                // Active scenes show their own color, always opaque.
                color = this.scene.getColorRaw() | (0xff << 24);
            } else {
                // Inactive scenes keep their hue and saturation but get a fixed brightness, 0.7
                // for the two listed device variants and 0.5 otherwise. HSVToColor returns an
                // opaque colour, so a fully bright red comes back opaque at about half its value.
                float[] hsv = new float[3];
                Color.colorToHSV(this.scene.getColorRaw(), hsv);
                hsv[2] = getCasa().getDomain().isVendorIn(new DeviceVariants.Variant[]{DeviceVariants.Variant.Tridonic,
                        DeviceVariants.Variant.Zumtobel}) ? 0.7f : 0.5f;
                color = Color.HSVToColor(hsv);
            }
            backgroundDrawable.setColor(color);
        }
    }

    /**
     * Looks up the cell's child views, wires this object as the click, long-click, touch and drag
     * listener, and fills the icons, texts, image, colours and bubbles from the scene. Only bind
     * calls it, and only when something changed; show and hide rely on the delete button and badge
     * that it looks up.
     */
    private void bindViews() {
        if (itemView == null || scene == null)
            return;

        this.deleteButton = (ImageButton) itemView.findViewById(R.id.unit_delete);
        this.deleteButton.setVisibility(this.selected ? View.VISIBLE : View.INVISIBLE);

        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
        itemView.setOnTouchListener(this);
        this.deleteButton.setOnClickListener(this);

        this.countView = (TextView) itemView.findViewById(R.id.unit_count);
        this.countView.getBackground().setColorFilter(UiUtils.badgeColorFilter);
        this.countView.setVisibility(this.selected ? View.VISIBLE : View.INVISIBLE);

        this.sceneImage = (ImageView) itemView.findViewById(R.id.unit_image);
        this.labelView = (TextView) itemView.findViewById(R.id.unit_label);

        this.durationView = (TextView) itemView.findViewById(R.id.unit_duration);
        this.repeatIcon = (ImageView) itemView.findViewById(R.id.unit_repeat);

        // The repeat icon and duration depend on the scene type. Animations show their duration,
        // and the repeat icon only when animated. Conditional scenes show a clock icon. Scenes
        // with no daylight mode show the circadian icon when their priority is above zero. Other
        // daylight modes show a daylight icon, and closed-loop and basic modes also show a lux
        // value.
        if (scene.getType2() == SceneType.SceneTypeAnimation) {
            this.repeatIcon.setVisibility(scene.isAnimated() ? View.VISIBLE : View.INVISIBLE);
            this.repeatIcon.setColorFilter(new LightingColorFilter(0, UiUtils.getResources(getCasa()).getColor(R.color.sceneiconcolor)));
            this.durationView.setVisibility(View.VISIBLE);
            this.durationView.setText(UiUtils.formatDuration(scene.getDuration(), null));
        } else if (scene.getType2() == SceneType.SceneTypeConditional) {
            this.repeatIcon.setVisibility(View.VISIBLE);
            Drawable d = UiUtils.getDrawable(getCasa(), R.drawable.icon_clock).mutate();
            this.repeatIcon.setImageDrawable(d);
            this.repeatIcon.setColorFilter(new LightingColorFilter(0, UiUtils.getResources(getCasa()).getColor(R.color.sceneiconcolor)));
            this.durationView.setVisibility(View.GONE);
        } else if (scene.getOwner() == DaylightMode.DaylightModeNone) {
            this.durationView.setVisibility(View.GONE);

            if (scene.getPriority() > 0) {
                this.repeatIcon.setVisibility(View.VISIBLE);
                Drawable d = UiUtils.getDrawable(getCasa(), R.drawable.icon_circadian).mutate();
                this.repeatIcon.setImageDrawable(d);
                this.repeatIcon.setColorFilter(new LightingColorFilter(0, UiUtils.getResources(getCasa()).getColor(R.color.sceneiconcolor)));
            } else {
                this.repeatIcon.setVisibility(View.GONE);
            }
        } else {
            this.repeatIcon.setVisibility(View.VISIBLE);
            Drawable d = UiUtils.getDrawable(getCasa(), scene.getPriority() > 0 ? R.drawable.icon_daylight_circadian : R.drawable.icon_dayligth).mutate();
            this.repeatIcon.setImageDrawable(d);
            this.repeatIcon.setColorFilter(new LightingColorFilter(0, UiUtils.getResources(getCasa()).getColor(R.color.sceneiconcolor)));

            if (scene.getOwner() == DaylightMode.DaylightModeClosedLoop || scene.getOwner() == DaylightMode.DaylightModeBasic) {
                this.durationView.setVisibility(View.VISIBLE);
                int target;
                // Closed-loop scenes show getDuration as the lux value and basic ones show
                // getTransition; e.g. 300 is shown as "300 lux". Locale.US keeps the digits ASCII
                // whatever the device locale is.
                if (scene.getOwner() == DaylightMode.DaylightModeClosedLoop)
                    target = scene.getDuration();
                else
                    target = scene.getTransition();
                this.durationView.setText(String.format(Locale.US, "%d lux", target));
            } else {
                this.durationView.setVisibility(View.GONE);
            }
        }

        Bitmap image = scene.getImage();
        this.sceneImage.setImageBitmap(image);
        // The scene image gets the same flat tint as the icons; on special-vendor UIs,
        // updateColors below replaces it.
        this.sceneImage.setColorFilter(new LightingColorFilter(0, UiUtils.getResources(getCasa()).getColor(R.color.sceneiconcolor)));

        View backgroundItem = (View) this.sceneImage.getParent();
        GradientDrawable backgroundDrawable = (GradientDrawable) backgroundItem.getBackground();

        // Sets the initial background: special-vendor UIs get the tab background with a 2 px white
        // border, and others get the scene colour made opaque. updateColors below then repaints it
        // for the active state.
        if (getCasa().getUi().isSpecialVendor()) {
            backgroundDrawable.setColor(UiUtils.getResources(getCasa()).getColor(R.color.tabbackground));
            backgroundDrawable.setStroke(2, Color.WHITE);
        } else {
            int color = scene.getColorRaw() | (0xff << 24); // Always opaque
            backgroundDrawable.setColor(color);
        }

        // onTouch feeds this detector, which calls back into this object for scrolls, taps and
        // double taps.
        this.gestureDetector = new GestureDetector(itemView.getContext(), this);
        // Listening to the bubble group's layout lets onLayoutChange place the bubbles once the
        // group has its width.
        itemView.getChildAt(0).addOnLayoutChangeListener(this);
        itemView.setOnDragListener(this);
        this.labelView.setText(this.scene.name());
        updateChildren();
        updateColors();
        if (this.selected) {
            this.deleteButton.bringToFront();
            this.countView.bringToFront();
        }
        // A fresh binding starts with no long press armed.
        this.longPressPending = false;
    }

    public View getDeleteButton() {
        return this.deleteButton;
    }

    /**
     * Attaches this object to a cell and a scene. Every call sets the view tag, passes this object
     * to dispatchEvent, closes any sheet, drops the touch handler and recomputes iconSize. It
     * rebuilds the views and applies show or hide only when the scene, cell, page or selection
     * differs from before, so rebinding the same values keeps the current state.
     */
    public void bind(Scene2 scene, ViewGroup unit, SceneGridPage holder, boolean selected) {
        boolean changed = this.scene != scene || itemView != unit || pageHolder != holder || selected != this.selected;
        this.scene = scene;
        itemView = unit;
        itemView.setTag(this);
        getCasa().getDomain().dispatchEvent(this);
        pageHolder = holder;
        getCasa().getUi().closeSheet();
        this.touchHandler = null;
        // Converts 12 dp to pixels and rounds; e.g. a density of 2.75 gives 33 px.
        this.iconSize = Math.round(12 * itemView.getContext().getResources().getDisplayMetrics().density);
        if (changed) {
            // selected is stored before bindViews, because bindViews sets the visibility of the
            // delete button and badge from it.
            this.selected = selected;
            bindViews();
            if (selected)
                this.show();
            else
                this.hide();
        }
    }

    /**
     * Handles one drag event for this cell. It returns false unless the event targets the bound
     * view, a scene is bound and the dragged object is a Scene2. DRAG_STARTED returns true so that
     * the view keeps receiving this drag's events.
     */
    public boolean handleDrag(View view, DragEvent event, int action, boolean result) {
        Object value = UiUtils.getDragObject(getCasa(), event);
        if (view != itemView || this.scene == null || !(value instanceof Scene2)) {
            CasaLog.info(this + "got wrong onDrag");
            return false;
        }

        switch (action) {
            case DragEvent.ACTION_DRAG_STARTED:
                this.dragging = true;
                this.dragHovered = false;
                return true;
            case DragEvent.ACTION_DRAG_ENTERED:
                // The dragged scene's own cell gets no hover marking; other cells get drag state 1
                // on entry and 2 on exit.
                if (value != this.scene) {
                    UiUtils.setDragState(getCasa(), itemView, 1);
                }
                return false;
            case DragEvent.ACTION_DRAG_EXITED:
                if (value != this.scene)
                    UiUtils.setDragState(getCasa(), itemView, 2);
                return false;
            case DragEvent.ACTION_DRAG_ENDED:
                this.dragging = false;
                UiUtils.setDragState(getCasa(), itemView, 2);
                // onDragMoved runs only on the cell that took the drop, and only when the drag
                // ended with a successful result.
                if (this.dragHovered && result) {
                    this.pageHolder.onDragMoved(event);
                    this.dragHovered = false;
                }
                return false;
            // Records the drop, so a successful DRAG_ENDED calls onDragMoved once. The reordering
            // itself is done by moveScene.
            case DragEvent.ACTION_DROP:
                this.dragHovered = true;
                Scene2 scene = (Scene2) value;
                SceneGridPage page = this.pageHolder;
                // The drop's answer is moveScene's result, which DRAG_ENDED then reads back as the
                // drag's result.
                return UiUtils.moveScene(page.updateWindowBackground(), scene, this.scene);
            case DragEvent.ACTION_DRAG_LOCATION:
                // Location updates mark other cells with drag state -1 and then reach the final
                // return false.
                if (value != this.scene)
                    UiUtils.setDragState(getCasa(), itemView, -1);
                break;
        }

        return false;
    }

    /**
     * Calls cancelEvent and clears the scene, cell, page and main views, so that handlers testing
     * these fields do nothing until the next bind.
     */
    public void unbind() {
        getCasa().getDomain().cancelEvent(this);
        // With the cell cleared, the next bind always finds a change and rebuilds the cell.
        itemView = null;
        scene = null;
        pageHolder = null;
        sceneImage = null;
        this.gestureDetector = null;
        this.labelView = null;
        this.deleteButton = null;
        this.selected = false;
        this.longPressPending = false;
    }

    /**
     * Enters the selected state: it raises and shows the delete button after calling setClipping
     * on its parent, shows the badge, closes any sheet and drops the touch and drag state. It
     * needs bindViews to have looked up the button and badge.
     */
    public void show() {
        this.selected = true;
        hideControls();
        UiUtils.setClipping((ViewGroup) this.deleteButton.getParent(), false, false);
        this.deleteButton.setVisibility(View.VISIBLE);
        this.deleteButton.bringToFront();
        this.deleteButton.getParent().requestLayout();
        getCasa().getUi().closeSheet();
        this.countView.setVisibility(View.VISIBLE);
        this.touchHandler = null;
        this.dragging = false;
    }

    /**
     * Redraws the name, image, background and bubbles when the change concerns the bound scene;
     * special-vendor UIs keep their fixed background. The layout this requests lets onLayoutChange
     * place the bubbles and run updateColors.
     */
    @Override
    public void onSceneChanged(Scene2 changedScene) {
        if (isSameScene(changedScene)) {
            labelView.setText(changedScene.name());
            sceneImage.setImageBitmap(changedScene.getImage());

            View backgroundItem = (View) this.sceneImage.getParent();
            GradientDrawable backgroundDrawable = (GradientDrawable) backgroundItem.getBackground();

            if (!getCasa().getUi().isSpecialVendor()) {
                int color = changedScene.getColorRaw() | (0xff << 24); // Always opaque
                backgroundDrawable.setColor(color);
            }

            this.updateChildren();
            itemView.requestLayout();
        }
    }

    @Override
    public void onSceneStateChanged(Scene2 sceneChanged) {
        // State changes need only a colour repaint, done through updateColors.
        if (isSameScene(sceneChanged))
            refreshBackground();
    }

    public void hide() {
        this.selected = false;
        hideControls();
        UiUtils.setClipping((ViewGroup) this.deleteButton.getParent(), true, true);
        this.deleteButton.setVisibility(View.INVISIBLE);
        this.countView.setVisibility(View.INVISIBLE);
        this.deleteButton.getParent().requestLayout();
        getCasa().getUi().closeSheet();
        this.touchHandler = null;
        this.dragging = false;
    }

    public Scene2 getScene() {
        return this.scene;
    }

    /**
     * Does nothing while dragging or when nothing is bound. The delete button asks for
     * confirmation, and a tap on a selected cell opens the scene page. A tap on an unselected cell
     * toggles the brightness: an active scene goes to 0 and an inactive one to 1.
     */
    @Override
    public void onClick(View view) {
        this.longPressPending = false;
        if (itemView == null || dragging || scene == null || view == null)
            return;
        if (view.getId() == R.id.unit_delete) {
            confirmRemove();
            return;
        }

        if (view == itemView) {
            if (selected)
                openScenePage(scene, getCasa(), getPageManager(), pageHolder);
            else {
                float level;
                if (scene.isActive())
                    level = 0;
                else
                    level = 1;

                scene.setBrightness(level);
            }
        }
    }

    /**
     * Asks for the manager role and hands the scene id, site scene id and casa to a
     * SelectUnitCallback. It returns true even when nothing is bound, so the detector treats the
     * event as consumed.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (itemView != null && scene != null) {
            CasaLog.info(this + "onDoubleTap");
            this.longPressPending = false;
            int sceneId = this.scene.getSceneId();
            int siteSceneId = this.scene.getSiteSceneId();
            Casa casa = getCasa();
            this.requestManagerRole(new SelectUnitCallback(this, siteSceneId, casa, sceneId));
            return true;
        } else {
            return true;
        }
    }

    @Override
    public boolean onDrag(View view, DragEvent event) {
        return this.handleDrag(view, event, event.getAction(), event.getResult());
    }

    /**
     * Places the member bubbles on an arc once the bubble group has laid out. When the group holds
     * no bubbles, it unregisters itself and posts a DeferredUpdate to the domain handler instead.
     */
    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (itemView == null || scene == null)
            return;

        ViewGroup group = (ViewGroup) itemView.getChildAt(0);
        if (view != group)
            return;

        int memberCount = 0;
        int count = group.getChildCount();
        for (int i = 0; i < count; ++i) {
            Object tag = group.getChildAt(i).getTag();
            if (tag instanceof SceneMember)
                ++memberCount;
        }

        if (memberCount == 0) {
            view.removeOnLayoutChangeListener(this);
            getCasa().getDomain().getHandler().post(new DeferredUpdate(this));
            return;
        }

        // Position bubbles in a circle.
        int w = view.getWidth();
        // w / 2 is integer division done before widening, so an odd width such as 101 gives a
        // centre of 50.
        float center = w / 2;
        float radius = center * 0.75f;
        int iconSize = this.iconSize / 2;

        // Start at 270 degrees, centred on the members.
        double start = 3.0 * Math.PI / 2.0;
        // Bubbles sit 2π/12.5 apart, which is 28.8 degrees. Because y grows downward, 270 degrees
        // is the top of the circle and the arc runs clockwise. E.g. 3 bubbles in a 100 px group
        // start at 241.2 degrees on a 37.5 px radius around (50, 50).
        float stepAngle = (2.0f * (float) Math.PI / 12.5f);
        float offset = (float) (start - ((memberCount - 1) * stepAngle / 2));

        // The loop walks all children but places only bubbles, advancing the angle once per
        // bubble.
        for (int childPosition = 0; childPosition < count; ++childPosition) {
            View child = group.getChildAt(childPosition);
            Object tag = child.getTag();
            if (!(tag instanceof SceneMember))
                continue;

            double x = center + radius * Math.cos(offset);
            double y = center + radius * Math.sin(offset);
            // Subtracting half an icon centres each bubble on its point on the arc, because setX
            // and setY position the top-left corner.
            float px = (float) x - iconSize;
            float py = (float) y - iconSize;
            child.setX(px);
            child.setY(py);

            offset += stepAngle;
        }

        // Raises the delete button and badge again so they stay in front after the bubbles have
        // been rebuilt.
        if (this.selected) {
            this.deleteButton.bringToFront();
            this.countView.bringToFront();
        }

        updateColors();
    }

    @Override
    public boolean onLongClick(View view) {
        CasaLog.info(this + " onLongClick");
        // Acts only on a selected, bound cell that is not dragging and whose long press was armed
        // by ACTION_DOWN and not cancelled since. It then asks for the manager role with a
        // ConfigureUnitCallback and consumes the long click.
        if (longPressPending && scene != null && view != null && this.itemView != null && this.itemView == view && !this.dragging && this.selected) {
            longPressPending = false;
            int sceneId = scene.getSceneId();
            int siteSceneId = scene.getSiteSceneId();
            Casa casa = this.getCasa();
            requestManagerRole(new ConfigureUnitCallback(this, siteSceneId, casa, sceneId));
            return true;
        } else
            return false;
    }

    /**
     * What a scroll does depends on the state. It is ignored while the UI is busy, when nothing is
     * bound and for an unselected animation scene. On an unselected cell it takes a sheet, feeds
     * it the start and current events, and stops parents from intercepting, so later moves go to
     * the sheet. On a selected cell that is not dragging it starts a drag, and otherwise the base
     * handler decides.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        this.longPressPending = false;
        if (getCasa().getUi().isBusy() || itemView == null)
            return false;

        if (scene == null)
            return false;

        if (!selected && scene.getType2() == SceneType.SceneTypeAnimation)
            return false;

        if (!this.selected) {
            this.touchHandler = getCasa().getUi().obtainSheet();
            this.touchHandler.handleMotion(this.scene, e1);
            this.touchHandler.handleMotion(this.scene, e2);
            itemView.requestDisallowInterceptTouchEvent(true);
            return true;
        } else if (this.pageHolder != null && !this.dragging) {
            startDrag();
            return true;
        } else
            return super.onScroll(e1, e2, distanceX, distanceY);
    }

    /**
     * Reported only when no double tap can follow, so a double tap never also counts as a click;
     * the tap is handled like a click on the cell.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        CasaLog.info(this + "onSingleTapConfirmed ");

        if (itemView != null)
            this.onClick(itemView);
        return true;
    }

    /**
     * Consumes the tap without acting on it, leaving the action to onSingleTapConfirmed.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        CasaLog.info(this + "onSingleTapUp");

        this.longPressPending = false;
        return true;
    }

    /**
     * Receives each touch on the cell first. ACTION_DOWN arms the long press and stops parents
     * from intercepting. While a sheet is active, moves go to it and an up closes it; other events
     * go to the gesture detector. A cancel closes any sheet and returns false.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_CANCEL && this.touchHandler != null) {
            getCasa().getUi().closeSheet();
            this.touchHandler = null;
        }
        if (event.getAction() == MotionEvent.ACTION_CANCEL || itemView == null || scene == null)
            return false;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            itemView.requestDisallowInterceptTouchEvent(true);
            this.longPressPending = true;
        }

        if (this.touchHandler != null && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_POINTER_UP)) {
            getCasa().getUi().closeSheet();
            this.touchHandler = null;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (this.touchHandler == null) {
                // Without a sheet, moves go to the detector, whose onScroll may create one.
                return this.gestureDetector.onTouchEvent(event);
            } else {
                this.touchHandler.handleMotion(this.scene, event);
            }
        } else {
            return this.gestureDetector.onTouchEvent(event);
        }

        // Reached only after a sheet closed on an up or took a move; both end any pending long
        // press and leave the event unconsumed.
        this.longPressPending = false;
        return false;
    }

    public View getItemView() {
        return this.itemView;
    }

    /**
     * Tags log lines with the instance's hash code, e.g. "SceneView(12345): " followed by the
     * message.
     */
    @Override
    public String toString() {
        int hashCode = hashCode();
        return "SceneView(" + hashCode + "): ";
    }
}
