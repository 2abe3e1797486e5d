/*
 * Binds one Photo to a container view, builds one ControlView per NetworkControl of that photo,
 * and turns touch, click, long-click, drag and layout events into toggling units, selecting or
 * placing controls, opening sheets and swapping photos. bind attaches the object to the container
 * through the view tag and reruns setupViews only when its inputs changed; dispose undoes that
 * attachment. Every ACTION_DOWN in onTouch runs findNearestItem, which sets dropTarget and
 * nearestItem, and onClick, onScroll and onLongClick read those values afterwards. A null
 * selectionListener marks standalone use, where controls can be edited; otherwise the photo is a
 * gallery tile that can be dragged onto another tile. touchEnabled blocks clicks while a drag or a
 * sheet owns the gesture.
 */
package veldenia.ambi.pages;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import veldenia.ambi.model.EventType;
import veldenia.ambi.model.NetworkControl;
import veldenia.ambi.model.Photo;
import veldenia.ambi.model.Scene2;
import veldenia.ambi.model.Unit;
import veldenia.ambi.model.UnitState;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.util.ArrayList;

public class PhotoView extends NullModelListener implements View.OnClickListener,
    View.OnTouchListener, View.OnLayoutChangeListener, View.OnLongClickListener, DeviceChangeListener,
    View.OnDragListener {

  private final Casa activity;
  private Photo scene;
  private ViewGroup container;
  private ViewGroup dropContainer;
  /**
   * Set when a cached child view had to be looked up again or the scene was replaced; it stops
   * bind from taking its early return.
   */
  private boolean needsRebind;
  private float touchDownX;
  private float touchDownY;
  /**
   * Either the scene itself, when the touch landed away from every control, or the Unit of the
   * nearest control within range.
   */
  private UnitState dropTarget;
  private ArrayList<ControlView> items;
  /**
   * Half the side of a newly placed control, in photo coordinates from 0 to 1; onLayoutChange
   * recomputes it from the image's aspect ratio.
   */
  private float thumbScale = 0.1f;
  private ControlView selectedItem;
  private boolean touchEnabled;
  private ImageButton deleteButton;
  private BigPhotoFragment configListener;
  private ImageView imageView;
  private GalleryPage selectionListener;
  /**
   * Control created by unitSelected that is waiting for its onControlAdded callback, which then
   * selects it.
   */
  private NetworkControl pendingPhoto;
  private boolean editMode;
  private GestureDetector gestureDetector;
  private ControlView nearestItem;
  /**
   * Set on touch down and cleared by cancel, by release, or by moving more than 20 pixels;
   * onLongClick acts only while it is set.
   */
  private boolean longPressPending;

  public PhotoView(Casa activity) {
    this.activity = activity;
  }

  // reuses the cached view while it is still a child of the group, otherwise looks it up again
  private View findChildView(ViewGroup group, int id, View view) {
    // The cached view is kept only while it is still a direct child. Otherwise it is looked up by
    // id, and needsRebind is set so that bind does not skip setup.
    if ((view != null) && (group.indexOfChild(view) != -1)) {
      return view;
    }
    needsRebind = true;
    return group.findViewById(id);
  }

  static public PhotoView fromView(View view) {
    if (view != null) {
      // The tag must point back at a PhotoView whose container is this very view, so a stale tag
      // left on a reused view yields null.
      if (view.getTag() instanceof PhotoView) {
        PhotoView result = (PhotoView)view.getTag();
        if (result.container == view) {
          return result;
        }
      }
    }
    return null;
  }

  private boolean canSwapWith(PhotoView from, PhotoView to) {
    // Dropping a photo onto itself is refused; otherwise the result of swapPhotos decides whether
    // the drop is accepted.
    if (to == from)
      return false;
    return UiUtils.swapPhotos(scene.getNetwork().getGallery(), from.getScene(), to.getScene());
  }

  private void refreshIfUsed(NetworkControl pad) {
    // configListener is told at most once, as soon as any scene is found that uses the control's
    // unit.
    for (Scene2 sc : scene.getNetwork().getScenes(false)) {
      if (sc.isFixtureUsed(pad.getUnit())) {
        configListener.onConfigurationChanged(null);
        break;
      }
    }
  }

  /**
   * Needs container, imageView, scene and items already set by bind. It drops the old controls,
   * hooks listeners, applies the edit state, sets the image and creates fresh controls.
   */
  private void setupViews() {
    clearItems();
    container.setOnClickListener(this);
    container.setOnTouchListener(this);
    container.setOnLongClickListener(this);
    container.addOnLayoutChangeListener(this);
    imageView.setAdjustViewBounds(true);
    imageView.addOnLayoutChangeListener(this);
    if (editMode) {
      enterEditMode();
    } else {
      exitEditMode();
    }
    if (scene.getImage() != null) {
      Bitmap bmap = scene.getImage().getPlaceholder();
      if (selectionListener == null) {
        DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
        int dw = dm.widthPixels;
        int dh = dm.heightPixels;
        // In standalone use, a placeholder narrower than the screen is scaled to fill the width,
        // unless that makes it taller than the screen, in which case it is fitted to the height.
        // For example, 540x360 on a 1080x1920 screen gives scale 2 and 1080x720; 540x1200 would be
        // 2400 high at scale 2, so the scale becomes 1920/1200 = 1.6, giving 864x1920.
        if (bmap.getWidth() < dw) {
          float scale = (float) dw / bmap.getWidth();
          if ((bmap.getHeight() * scale) > dh) {
            scale = (float) dh / bmap.getHeight();
          }
          // Fitting to the height can push the scale below 1, for example 540x2400 gives 0.8. In
          // that case the bitmap is left at its own size.
          if (scale > 1.0f) {
            CasaLog.info("dw=" + dw + " dh=" + dh + " scale=" + scale);
            bmap = Bitmap.createScaledBitmap(bmap,
                Math.round(bmap.getWidth() * scale), Math.round(bmap.getHeight() * scale),
                true);
            CasaLog.info("bw=" + bmap.getWidth() + " bh=" + bmap.getHeight());
          }
        }
        RelativeLayout.LayoutParams lp =
            (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        lp.setMargins(0, 0, 0, 0);
      }
      imageView.setImageBitmap(bmap);
    }
    // The detector reports gestures back to this object, so onScroll here is reached through the
    // events that onTouch feeds it.
    gestureDetector = new GestureDetector(container.getContext(), this);
    // create list items
    for (NetworkControl pad : scene.getControls()) {
      ControlView cv = new ControlView(pad, container, this);
      items.add(cv);
    }
    container.setOnDragListener(this);
  }

  private void clearItems() {
    for (ControlView item : items) {
      item.release();
    }
    items.clear();
  }

  private boolean hasPhotos() {
    // True only if at least one collected unit reports being online.
    if ((scene != null) && (scene.collectUnits() != null) && (scene.collectUnits().size() != 0)) {
      for (Unit vc : scene.collectUnits()) {
        if (vc.isOnline()) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Releases the controls and unhooks the listeners and the container tag, so fromView no longer
   * resolves this container.
   */
  public void dispose() {
    CasaLog.info(this + "dispose");
    getActivity().getDomain().cancelEvent(this);
    for (ControlView item : items) {
      item.release();
    }
    items.clear();
    if (imageView != null) {
      imageView.removeOnLayoutChangeListener(this);
    }
    if (container != null) {
      container.setTag(null);
      container.removeOnLayoutChangeListener(this);
      container = null;
    }
    if (deleteButton != null) {
      deleteButton.setTag(null);
    }
    deleteButton = null;
  }

  @Override
  public void onUnitChanged(Unit vc) {

  }

  public void bind(Photo item, ViewGroup container, ViewGroup dropContainer,
      GalleryPage selectionListener, boolean editMode, BigPhotoFragment listener) {

    this.configListener = listener;
    longPressPending = false;
    // A new container always forces a full setup, even if every other argument matches.
    needsRebind = needsRebind || (this.container != container);
    if (this.container != null) {
      this.container.setTag(null);
      if (container != this.container) {
        this.container.removeOnLayoutChangeListener(this);
      }
    }
    this.container = container;
    this.container.setTag(this);
    deleteButton = (ImageButton) findChildView(this.container, R.id.photo_delete, deleteButton);
    if (imageView != null) {
      imageView.removeOnLayoutChangeListener(this);
    }
    imageView = (ImageView) findChildView(this.container, R.id.photo_image, imageView);
    imageView.setBackground(UiUtils.getDrawable((androidx.appcompat.app.AppCompatActivity) getActivity(), R.drawable.imageborder));

    // Tag, child lookup and background above run on every call; only the model and view setup
    // below is skipped when nothing changed.
    if ((scene == item) && (dropContainer == this.dropContainer)
        && (selectionListener == this.selectionListener)
        && (editMode == this.editMode)
        && (!needsRebind)) {
      return;
    }
    needsRebind = false;
    this.selectionListener = selectionListener;
    this.scene = item;
    this.dropContainer = dropContainer;
    this.editMode = editMode;
    // Registers for the network's control and unit callbacks on every full setup.
    scene.getNetwork().addListener(this);
    selectedItem = null;
    // The list is created once and then reused; setupViews empties it.
    if (items == null) {
      items = new ArrayList<ControlView>();
    }
    touchEnabled = true;
    if (this.container != null) {
      setupViews();
    }
  }

  @Override
  public void onControlAdded(NetworkControl pad) {
    if (pad.getGroup() == scene) {
      // setupViews may already have built a view for this control, so findItem prevents a
      // duplicate.
      ControlView cv = findItem(pad);
      if (cv == null) {
        cv = new ControlView(pad, container, this);
        items.add(cv);
      }
      if (selectionListener == null) {
        if (pendingPhoto == pad) {
          setSelectedItem(cv);
          pendingPhoto = null;
        }
        refreshIfUsed(pad);
      }
      imageView.requestLayout();
    }
  }

  @Override
  public void unitDeselected(Unit vc) {
  }

  @Override
  public void unitSelected(Unit vc) {
    // Only in standalone edit mode, and only when no placement is pending. The new control is
    // centred; with thumbScale 0.1 its area is (0.4, 0.4) to (0.6, 0.6). Any other selection
    // clears the pending placement.
    if ((selectionListener == null) && editMode && (vc != null) && (pendingPhoto == null)) {
      // place a new control for the unit in the middle of the photo
      NetworkControl pad = new NetworkControl(getScene().getNetwork());
      pad.setUnit(vc);
      pad.setArea(new RectF(0.5f - thumbScale, 0.5f - thumbScale,
          thumbScale + 0.5f, thumbScale + 0.5f));
      pendingPhoto = pad;
      scene.addControl(pad);
      return;
    }
    pendingPhoto = null;
  }

  public boolean isEditMode() {
    return editMode;
  }

  public void enterEditMode() {
    editMode = true;
    if (container == null) {
      return;
    }

    // In a gallery the delete button is shown and the controls are disabled so that taps reach the
    // container. Standalone use hides the button.
    if (selectionListener != null) {
      if (deleteButton.getVisibility() != View.VISIBLE) {
        deleteButton.setVisibility(View.VISIBLE);
      }

      if (getActivity().getUi().isSelectedHidden()) {
        UiUtils.animateButton(deleteButton, true);
      } else {
        int h = deleteButton.getHeight();
        // The button's own tag marks that the half-height shift up and left was already applied. h
        // > 0 waits for layout, and onLayoutChange calls this method again after the first layout.
        if ((deleteButton.getTag() != deleteButton) && (h > 0)) {
          deleteButton.setY(deleteButton.getY() - h / 2);
          deleteButton.setX(deleteButton.getX() - h / 2);

          deleteButton.setTag(deleteButton);
        }
      }
      for (ControlView item : items) {
        item.setEnabled(false);
      }
      deleteButton.setOnClickListener(this);
    } else {
      deleteButton.setVisibility(View.GONE);
    }
  }

  @Override
  public void onControlRemoved(NetworkControl pad) {
    if (pad.getGroup() == scene) {
      if (selectionListener == null) {
        // The selection is cleared before the control's view is released.
        if ((selectedItem != null) && (selectedItem.getItem() == pad)) {
          setSelectedItem(null);
        }
        refreshIfUsed(pad);
      }
      ControlView cv = findItem(pad);
      if (cv != null) {
        items.remove(cv);
        cv.release();
      }
    }
  }

  public void exitEditMode() {
    editMode = false;
    if (container == null) {
      return;
    }
    if (selectionListener != null) {
      // INVISIBLE hides the button but keeps its place in the layout; the controls become tappable
      // again.
      if (deleteButton.getVisibility() != View.INVISIBLE) {
        deleteButton.setVisibility(View.INVISIBLE);
      }
      if (getActivity().getUi().isSelectedHidden()) {
        UiUtils.animateButton(deleteButton, true);
      }
      for (ControlView item : items) {
        item.setEnabled(true);
      }
    } else {
      setSelectedItem(null);
    }
  }

  public ViewGroup getContainer() {
    return container;
  }

  public Photo getScene() {
    return scene;
  }

  public void setScene(Photo scene) {
    this.scene = scene;
    needsRebind = true;
  }

  public ControlView findItem(NetworkControl item) {
    for (ControlView cv : items) {
      if (cv.getItem() == item) {
        return cv;
      }
    }
    return null;
  }

  public ImageView getImageView() {
    return imageView;
  }

  public ControlView getSelectedItem() {
    return selectedItem;
  }

  /**
   * Moves the edit highlight from the old control to the new one and raises the new one above its
   * siblings. In edit mode the trash icon is enabled only while a control is selected.
   */
  public void setSelectedItem(ControlView item) {
    if ((item != selectedItem)) {
      if (selectedItem != null) {
        selectedItem.setEditMode(false);
      }
      selectedItem = item;
      if (selectedItem != null) {
        selectedItem.setEditMode(true);
        container.bringChildToFront(selectedItem.getView());
      }
      if (editMode && (configListener != null)) {
        PageActionBar ab = configListener.getActionBarHelper();
        if (ab != null) {
          if (item == null) {
            ab.setLeftSecondIcon("", "trash",
                UiUtils.getDrawable((androidx.appcompat.app.AppCompatActivity) getActivity(), R.drawable.icon_trash),
                configListener, false);
          } else {
            ab.setLeftSecondIcon("", "trash",
                UiUtils.getDrawable((androidx.appcompat.app.AppCompatActivity) getActivity(), R.drawable.icon_trash),
                configListener, true);
          }
        }
      }
    }
  }

  public Casa getActivity() {
    return activity;
  }

  @Override
  public void onClick(View view) {
    if (!touchEnabled) {
      return;
    }
    if (view == null) {
      return;
    }
    // The view's tag picks the branch: the delete button, the whole photo (tag PhotoView), or a
    // single control (tag ControlView).
    if (view.getId() == R.id.photo_delete) {
      showDeleteConfirm();
    } else if (view.getTag() instanceof PhotoView) {
      // A gallery tile opens the large view when in edit mode or when the touch was away from
      // every control.
      if ((selectionListener != null) && (editMode || (dropTarget == scene))) {
        selectionListener.showBigPhoto(((PhotoView) view.getTag()).getScene(), editMode);
      } else if (editMode) {
        if (dropTarget instanceof Unit) {
          // A tap near a control in standalone edit mode is handled again as a tap on that
          // control's view; a null view ends in the early return above.
          onClick(nearestItem != null ? nearestItem.getView(): null);
        } else {
          setSelectedItem(null);
        }
      } else {
        setSelectedItem(null);
        if (dropTarget instanceof Unit) {
          dropTarget.toggle();
        }
      }
    } else if (view.getTag() instanceof ControlView) {
      final ControlView item = (ControlView) view.getTag();
      // The unit is toggled in a gallery, outside edit mode, or when the control is already
      // selected; otherwise the tap only selects it.
      if ((selectionListener != null) || (!editMode) || (view.getTag() == selectedItem)) {
        item.getItem().getUnit().toggle();
      } else if (editMode) {
        setSelectedItem(item);
      }
    }
  }

  @Override
  public void onLayoutChange(View v, int left, int top, int right,
      int bottom, int oldLeft, int oldTop,
      int oldRight, int oldBottom) {
    // Both branches are one-shot: each listener is removed after its view's first layout change.
    if (v == container) {
      if (editMode) {
        enterEditMode();
      } else {
        exitEditMode();
      }
      v.removeOnLayoutChangeListener(this);
    }
    if (v == imageView) {
      // thumbScale = 0.1 * max(w, h) / w, so an 800x1200 image gives 0.15 and a 1200x800 image
      // gives 0.1.
      if (imageView.getWidth() > 0) {
        thumbScale = 0.1f * Math.max(imageView.getWidth(), imageView.getHeight()) /
            imageView.getWidth();
      }
      v.removeOnLayoutChangeListener(this);
    }
  }

  @Override
  public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
    if (container == null) {
      return false;
    }
    if (getActivity().getUi() == null) {
      return false;
    } else {
      if (getActivity().getUi().isBusy()) {
        return false;
      }
    }

    // Outside edit mode, in standalone use or when the touch was near a control, and with at least
    // one unit online, the gesture is handed to a sheet. Touch is disabled so that later moves
    // reach the sheet through onTouch, and the parent is stopped from taking the gesture.
    if (!editMode && ((selectionListener == null) || (dropTarget != scene)) && hasPhotos()) {
      // start drag
      touchEnabled = false;
      getActivity().getUi().obtainSheet().handleMotion(dropTarget, motionEvent);
      getActivity().getUi().obtainSheet().handleMotion(dropTarget, motionEvent2);
      container.requestDisallowInterceptTouchEvent(true);
      return true;
    }
    // In gallery edit mode a scroll drags the whole tile.
    if (editMode && (selectionListener != null)) {
      // start drag
      startDragging();
      return true;
    }
    return super.onScroll(motionEvent, motionEvent2, v, v2);
  }

  @Override
  public boolean onTouch(View view, MotionEvent motionEvent) {
    float ex = motionEvent.getX();
    float ey = motionEvent.getY();

    // Each new touch resets the long-press state, ends any scaling, records the start point and
    // picks the nearest control.
    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
      longPressPending = true;
      if (selectedItem != null) {
        selectedItem.clearScaling();
      }
      touchDownX = motionEvent.getX();
      touchDownY = motionEvent.getY();
      findNearestItem();
    }
    if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
      longPressPending = false;
      if (!touchEnabled && (getActivity().getUi().getActiveSheet() != null)) {
        touchEnabled = true;
        getActivity().getUi().closeSheet();
      }
      return false;
    }
    if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
      float dx = ex - touchDownX;
      float dy = ey - touchDownY;
      // Chebyshev distance in view pixels; a move of (15, -25) gives 25, which is more than 20 and
      // cancels the pending long press.
      if (Math.max(Math.abs(dx), Math.abs(dy)) > 20) {
        longPressPending = false;
      }
    }
    // In standalone edit mode with a control selected, the control's scale detector sees the event
    // first and takes it while a pinch is running.
    if ((selectedItem != null) && (selectionListener == null) && editMode) {
      selectedItem.getScaleDetector().onTouchEvent(motionEvent);
      if (selectedItem.isScaling()) {
        return true;
      }
    }
    // While a sheet owns the gesture, a release closes it and moves are forwarded to it.
    if (!touchEnabled && (getActivity().getUi().getActiveSheet() != null)) {
      if ((motionEvent.getAction() == MotionEvent.ACTION_UP) ||
          (motionEvent.getAction() == MotionEvent.ACTION_POINTER_UP)) {
        touchEnabled = true;
        longPressPending = false;
        getActivity().getUi().closeSheet();
        return true;
      } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
        getActivity().getUi().obtainSheet().handleMotion(dropTarget, motionEvent);
        return true;
      }
    }

    // Returns unhandled in standalone edit mode, and in a gallery tile outside edit mode when the
    // touch was away from every control; every other case goes to the gesture detector.
    if (editMode || (selectionListener != null)) {
      if (((dropTarget == scene) && !editMode) || (selectionListener == null)) {
        return false;
      }
    }

    boolean handled = gestureDetector.onTouchEvent(motionEvent);
    return handled;
  }

  /**
   * Measures the distance from the touch-down point to each control's centre; both centre offsets
   * use the view width.
   */
  private void findNearestItem() {
    dropTarget = scene;
    ControlView result = null;
    float mindist = Float.MAX_VALUE;
    for (ControlView item : items) {
      View child = item.getView();
      if (child != null) {
        float w = child.getWidth();
        float x = child.getX();
        float y = child.getY();
        float dx = Math.abs(touchDownX - (x + w / 2));
        float dy = Math.abs(touchDownY - (y + w / 2));
        float dist = (float)Math.sqrt(dx*dx + dy*dy);
        if (dist < mindist) {
          result = item;
          mindist = dist;
        }
      }
    }
    // max radius is 0.15 * the larger imageView dimension
    int maxradius = Math.max(imageView.getWidth(), imageView.getHeight());
    // For example, a 1000x600 image gives a 150-pixel radius. Controls farther away leave
    // dropTarget as the scene.
    if ((result != null) && (mindist < (float) (maxradius * 0.15))) {
      dropTarget = result.getItem().getUnit();
      nearestItem = result;
    }
  }

  private void showDeleteConfirm() {
    // Confirmation goes to a ConfirmDialogClickListener built with this view; the cancel button
    // has no listener.
    ConfirmDialogClickListener cdc = new ConfirmDialogClickListener(this);

    UiUtils.showConfirmDialog(getActivity(), "sceneRemoveAlert", R.string.gallery_reallyRemove,
        R.string.btn_ok, cdc, R.string.btn_cancel, null);
  }

  private void startDragging() {
    if (container != null) {
      // Touch is disabled and the highlight set only when the drag really started.
      if (UiUtils.startDrag(getActivity(), container, null,
          new View.DragShadowBuilder(container), this, 0)) {
        touchEnabled = false;
        UiUtils.setDropHighlight(getActivity(), container, 0);
      }
    }
  }

  /**
   * Drag and drop
   */
  @Override
  public boolean onDrag(View view, DragEvent dragEvent) {

    final Object state = UiUtils.getDragState(getActivity(), dragEvent);
    // Handles only events on its own container whose drag state is a PhotoView. Returning true for
    // DRAG_STARTED keeps this container receiving the later events of the drag.
    if ((view == container) && (state instanceof PhotoView)) {
      switch (dragEvent.getAction()) {
        case DragEvent.ACTION_DRAG_STARTED:
          touchEnabled = false;
          return true;
        case DragEvent.ACTION_DRAG_ENTERED:
          // Highlights are changed only on the other tiles, never on the tile being dragged.
          if (state != this) {
            UiUtils.setDropHighlight(getActivity(), container, 1);
          }
          return false;
        case DragEvent.ACTION_DRAG_LOCATION:
          if (state != this) {
            UiUtils.setDropHighlight(getActivity(), container, -1);
          }
          return false;
        case DragEvent.ACTION_DROP:
          CasaLog.info(this + "onDrag drop " + dragEvent.getX() + " ownerw " + container.getWidth());
          PhotoView fromPV = (PhotoView)state;
          PhotoView toPV = this;
          if (canSwapWith(fromPV, toPV)) {
            return true;
          }
          return false;

        case DragEvent.ACTION_DRAG_ENDED:
          touchEnabled = true;
          UiUtils.setDropHighlight(getActivity(), container, 2);
          // Every tile re-enables touch and clears its highlight, but only the drag source sends
          // photoWasAdded, and only after an accepted drop.
          if ((this == state) && (dragEvent.getResult())) {
            // drop successful
            getActivity().getDomain().dispatchSignal(EventType.photoWasAdded, null);
          }
          return false;
        case DragEvent.ACTION_DRAG_EXITED:
          if (state != this) {
            UiUtils.setDropHighlight(getActivity(), container, 2);
          }
          return false;
        default:
          return false;
      }
    } else {
      CasaLog.info(this + "got wrong onDrag");
      return false;
    }
  }

  @Override
  public boolean onLongClick(View view) {
    // A long press counts only once per touch, and only when touch is enabled and no sheet is
    // open.
    if (touchEnabled && longPressPending && (getActivity().getUi().getActiveSheet() == null)) {
      longPressPending = false;
    } else {
      return false;
    }

    if (view == container) {
      // Gallery edit mode drags the tile, standalone edit mode near a control passes the long
      // press to that control, and other cases open the device view for dropTarget.
      if ((selectionListener != null) && (editMode)) {
        startDragging();
        return true;
      }
      if ((selectionListener == null) && (editMode) && (dropTarget != scene)) {
        return nearestItem.startLongPress(nearestItem.getView());
      }
      if ((selectionListener != null) || (!editMode)) {
        getActivity().getUi().openDevice(dropTarget, true, null);
        return true;
      }
    }
    return false;
  }

  public boolean isStandalone() {
    // Standalone means no gallery selection listener was given to bind.
    return selectionListener == null;
  }

  @Override
  public String toString() {
    return "PhotoView:" + hashCode() + ": " + container + ": ";
  }
}
