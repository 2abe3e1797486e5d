/*
 * Popup page that lists ActionTargets as tappable rows, tracks the selection under a
 * SceneSelectMode and hands the confirmed choice to an ItemListCallback. setData fills
 * displayedScenes and selectedScenes and is expected before the view is built, since
 * createChildView and onSetup read displayedScenes. onSetup renders rows, section headers and, in
 * the two ordered modes, drag handles. Row taps reach onClick, which edits selectedScenes and
 * refreshes the done button and checkmarks; the done item calls confirmSelection, which reports
 * the result and closes the page.
 */
package veldenia.ambi.pages;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import veldenia.ambi.core.view.roundedimage.RoundedImageView;
import veldenia.ambi.model.ActionTarget;
import veldenia.ambi.model.Cell;
import veldenia.ambi.model.Scene2;
import veldenia.ambi.model.Unit;
import veldenia.ambi.model.UnitElementTarget;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Page for selecting one or more scenes or units.
 */
public class SceneSelectPage extends PopupFragment implements View.OnClickListener, View.OnTouchListener
{
  private ItemListCallback selectionListener;
  /**
   * Rows in the order onSetup renders them; confirmSelection sorts the result by this order in the
   * ordered modes.
   */
  final ArrayList<ActionTarget> displayedScenes = new ArrayList<>();
  /**
   * Typed as List because setData may replace it with a subList view when trimming to two items.
   */
  private List<ActionTarget> selectedScenes = new ArrayList<>();

  private boolean showDoneButton;
  private SceneSelectMode selectMode = SceneSelectMode.SceneSelectModeSingle;
  private boolean showAltLabel;

  /**
   * Set only in the ordered modes while onSetup builds rows; the instance created last stays here
   * and is attached to the list. While null, onTouch ignores handle touches.
   */
  private DragReorderHandler dragListener;
  private String footerText;

  private void confirmSelection()
  {
    // Sort selected scenes by their order in displayedScenes
    ArrayList<ActionTarget> result = new ArrayList<>();
    // With displayed [A, B, C] and selected [C, A], the callback gets [A, C]; other modes keep the
    // order in which items were picked.
    if (this.selectMode == SceneSelectMode.SceneSelectModeMultipleOrdered || this.selectMode == SceneSelectMode.SceneSelectModeOneOrTwo)
    {
      for (ActionTarget scene : this.displayedScenes)
      {
        if (this.selectedScenes.contains(scene))
          result.add(scene);
      }
    }
    else
    {
      result.addAll(this.selectedScenes);
    }

    // The callback gets a new list before the page closes.
    this.selectionListener.onItemsLoaded(result);
    UiUtils.closePage(getCasa(), getParentPopup(), this);
  }

  private LinearLayout createSeparator()
  {
    LinearLayout li = new LinearLayout(getCasa());
    li.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));

    DisplayMetrics metrics = UiUtils.getResources(getCasa()).getDisplayMetrics();
    // 30 dp truncated to pixels: density 1.5 gives 45, density 2.0 gives 60.
    int abHeight = (int)(30 * metrics.density);
    li.setMinimumHeight(abHeight);
    return li;
  }

  private void updateDoneButton()
  {
    PageActionBar bar = getActionBarHelper();
    if (bar == null)
      return;

    Boolean enable;
    String title;
    // Outside OneOrTwo, done is enabled once at least one item is selected; the title is the same
    // in every branch.
    if (this.selectMode == SceneSelectMode.SceneSelectModeOneOrTwo)
    {
      // 1 or 2 selected scenes is acceptable
      if (this.selectedScenes.size() > 2 || this.selectedScenes.size() < 1)
      {
        enable = false;
        title = UiUtils.getString(getCasa(), R.string.btn_done_android);
      }
      else
      {
        enable = true;
        title = UiUtils.getString(getCasa(), R.string.btn_done_android);
      }
    }
    else if (this.selectedScenes.size() > 0)
    {
      enable = true;
      title = UiUtils.getString(getCasa(), R.string.btn_done_android);
    }
    else
    {
      enable = false;
      title = UiUtils.getString(getCasa(), R.string.btn_done_android);
    }
    // The "done" tag routes the press back to onClick, which calls confirmSelection.
    bar.setRight(title, "done", null, this, enable);
  }

  private void updateCheckmarks()
  {
    LinearLayout list = getView().findViewById(R.id.scene_selector);
    if (list == null)
      return;
    for (int i = 0, N = list.getChildCount(); i < N; i++)
    {
      View sceneView = list.getChildAt(i);
      // Headers, dividers and separators are skipped because only item rows carry an ActionTarget
      // tag.
      if (!(sceneView.getTag() instanceof ActionTarget))
        continue;

      ActionTarget scene = (ActionTarget)sceneView.getTag();
      ImageView image = (ImageView)sceneView.findViewById(R.id.scene_list_item_checkbox);
      if (this.selectedScenes.contains(scene))
      {
        // mutate gives this row its own drawable, so the tint does not spread to other users of
        // the same resource.
        Drawable icon = UiUtils.getDrawable(getCasa(), R.drawable.icon_checked).mutate();
        icon.setColorFilter(UiUtils.tintFilter);
        image.setImageDrawable(icon);
        image.setVisibility(View.VISIBLE);
      }
      else
      {
        image.setImageDrawable(null);
        image.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Builds one row tagged with its target; onClick, updateCheckmarks and onTouch find the target
   * through that tag.
   */
  public static View createSceneItemView(Casa activity, ActionTarget scene, PopupFragment listener, boolean showAltLabel, boolean showDetail)
  {
    View item = activity.getLayoutInflater().inflate(R.layout.scene_list_item, null);
    item.setTag(scene);
    RoundedImageView picture = (RoundedImageView)item.findViewById(R.id.scene_list_item_icon);

    Bitmap pic = scene.getImage();
    if (pic != null)
    {
      picture.setImageBitmap(pic);

      // Mutated before recoloring so each row's fill, taken from getType(), stays separate from
      // other rows.
      GradientDrawable background = (GradientDrawable) picture.getBackground().mutate();
      background.setColor(scene.getType());
      background.setStroke(1, UiUtils.getResources((AppCompatActivity) activity).getColor(R.color.lightgray));

      if (scene instanceof Unit || scene instanceof UnitElementTarget)
      {
        // Units and unit elements drop the padding and take corner radius 300, unlike scene
        // pictures.
        picture.setPadding(0, 0, 0, 0);
        picture.setCornerRadius(300);
      }
    }
    else
      picture.setVisibility(View.GONE);

    TextView txt = (TextView) item.findViewById(R.id.scene_list_item_label);
    // showAltLabel swaps the texts: when true the main text is getLabel() and the detail is
    // name(), otherwise the reverse. The detail stays hidden when showDetail is false or that text
    // is null.
    txt.setText(showAltLabel ? scene.getLabel() : scene.name());
    item.setOnClickListener(listener);

    String details = showAltLabel ? scene.name() : scene.getLabel();
    if (details != null && showDetail)
    {
      txt = (TextView) item.findViewById(R.id.scene_list_item_detail);
      txt.setVisibility(View.VISIBLE);
      txt.setText(details);
    }

    return item;
  }

  /*
    Creates a text view to use as header for list items.
   */
  private TextView createHeaderView(String title)
  {
    DisplayMetrics metrics = UiUtils.getResources(getCasa()).getDisplayMetrics();
    TextView h = new TextView(getCasa());

    // Density 3.0 gives 42 px sides and 12 px bottom after rounding.
    int hp = Math.round(14 * metrics.density);
    int vp = 0;
    int bp = Math.round(4 * metrics.density);
    h.setPadding(hp, vp, hp, bp);

    h.setText(title);
    h.setTextColor(UiUtils.getResources(getCasa()).getColor(R.color.gray));
    h.setTextSize(14);

    ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(params);
    h.setLayoutParams(llParams);

    h.setGravity(Gravity.START);
    return h;
  }

  @Override
  void onSetup()
  {
    View root = getView();
    if (root == null)
      return;

    root.setBackgroundColor(UiUtils.getResources(getCasa()).getColor(R.color.lightbackground));

    // With no items only the background is set and the list is left as it is.
    if (this.displayedScenes.size() == 0)
      return;

    LinearLayout list = root.findViewById(R.id.scene_selector);
    // Clearing first keeps a repeated setup from stacking duplicate rows.
    list.removeAllViews();

    if (this.selectMode == SceneSelectMode.SceneOrUnitSelectModeSingle)
    {
      // Separate headers are used in this mode
      root.findViewById(R.id.separator).setVisibility(View.GONE);
    }

    if (this.footerText != null)
    {
      TextView footer = root.findViewById(R.id.scene_select_footer);
      footer.setVisibility(View.VISIBLE);
      footer.setText(this.footerText);
    }

    // Only the first two items are checked, so [Cell, UnitElementTarget, …] counts while a list
    // whose first element target is third does not. When true, Cells become group headers rather
    // than rows.
    boolean hasElements = (this.displayedScenes.get(0) instanceof UnitElementTarget) ||
                          (this.displayedScenes.size() > 1 && this.displayedScenes.get(1) instanceof  UnitElementTarget);
    CasaLog.info("hasElements " + hasElements + " count=" + this.displayedScenes.size());

    boolean addedScenes = false;
    boolean addedUnits = false;
    boolean addedWriteDemands = false;

    for (ActionTarget scene : this.displayedScenes)
    {
      // Each section header appears once, before the first Scene2, Unit or Cell, with a separator
      // only after an earlier section. [Scene2, Unit] renders as scenes header, divider, row,
      // separator, lamps header, divider, row.
      if (this.selectMode == SceneSelectMode.SceneOrUnitSelectModeSingle)
      {
        if (scene instanceof Scene2 && !addedScenes)
        {
          addedScenes = true;
          list.addView(createHeaderView(UiUtils.getString(getCasa(), R.string.tab_scenes_title).toUpperCase()));
          list.addView(UiUtils.createDivider(getCasa()));
        }

        if (scene instanceof Unit && !addedUnits)
        {
          addedUnits = true;
          if (addedScenes)
            list.addView(createSeparator());
          list.addView(createHeaderView(UiUtils.getString(getCasa(), R.string.tab_lamps_title).toUpperCase()));
          list.addView(UiUtils.createDivider(getCasa()));
        }

        if (scene instanceof Cell && !addedWriteDemands)
        {
          addedWriteDemands = true;
          if (addedScenes || addedUnits)
            list.addView(createSeparator());
          list.addView(createHeaderView(UiUtils.getString(getCasa(), R.string.btn_controlGroup).toUpperCase()));
          list.addView(UiUtils.createDivider(getCasa()));
        }
      }

      // Each Cell becomes a header with its name, preceded by a separator when an earlier group
      // exists; continue keeps Cells out of the selectable rows.
      if (hasElements && scene instanceof Cell)
      {
        if (addedWriteDemands)
          list.addView(createSeparator());

        list.addView(createHeaderView(scene.name().toUpperCase()));
        list.addView(UiUtils.createDivider(getCasa()));
        CasaLog.info("added header: " + scene.name());
        addedWriteDemands = true;
        continue;
      }

      View item = SceneSelectPage.createSceneItemView(getCasa(), scene, this, this.showAltLabel, true);
      list.addView(item);

      // Ordered modes show each row's move handle, whose touches reach onTouch.
      if (this.selectMode == SceneSelectMode.SceneSelectModeMultipleOrdered || this.selectMode == SceneSelectMode.SceneSelectModeOneOrTwo)
      {
        // Drag to reorder
        this.dragListener = new SceneMoveAdapter(this);
        item.setOnDragListener(this.dragListener);
        View move = item.findViewById(R.id.scene_list_item_move);
        move.setVisibility(View.VISIBLE);
        move.setOnTouchListener(this);
      }
    }
    if (this.selectMode == SceneSelectMode.SceneSelectModeMultipleOrdered || this.selectMode == SceneSelectMode.SceneSelectModeOneOrTwo)
      list.setOnDragListener(this.dragListener);

    updateCheckmarks();
  }

  public void setData(List<? extends ActionTarget> scenes, List<? extends ActionTarget> ids,
                      SceneSelectMode selectMode, boolean showDoneButton, boolean showAltLabel, ItemListCallback listener)
  {
    this.selectionListener = listener;
    this.selectMode = selectMode;
    this.showDoneButton = showDoneButton;
    this.showAltLabel = showAltLabel;

    // Both lists are cleared so each call replaces earlier data.
    this.selectedScenes.clear();
    this.displayedScenes.clear();

    if (ids != null && ids.size() > 0)
    {
      // Single modes keep only the first id, however many are passed.
      if (this.selectMode == SceneSelectMode.SceneSelectModeSingle || this.selectMode == SceneSelectMode.SceneOrUnitSelectModeSingle)
        this.selectedScenes.add(ids.get(0));
      else // Multiple scene Ids. remove duplicates.
      {
        for (ActionTarget scene : ids)
        {
          if (!this.selectedScenes.contains(scene))
            this.selectedScenes.add(scene);
        }
        // Limit selection to 2
        if (this.selectMode == SceneSelectMode.SceneSelectModeOneOrTwo && this.selectedScenes.size() > 2)
          this.selectedScenes = this.selectedScenes.subList(0, 2);
      }
    }

    // Preselected items come first in their given order, then remaining scenes without duplicates:
    // ids [C] with scenes [A, B, C] display as [C, A, B]. In other modes only scenes are shown, so
    // a preselected id missing from scenes has no row.
    if (this.selectMode == SceneSelectMode.SceneSelectModeMultipleOrdered || this.selectMode == SceneSelectMode.SceneSelectModeOneOrTwo)
      this.displayedScenes.addAll(this.selectedScenes);
    for (ActionTarget scene : scenes)
    {
      if (!this.displayedScenes.contains(scene))
        this.displayedScenes.add(scene);
    }
  }

  public void setFooterText(String text)
  {
    this.footerText = text;
  }

  @Override
  public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    CasaLog.info(this + "onCreateView");
    return UiUtils.inflatePage(getCasa(), inflater, container, R.layout.scene_select_page, this.displayedScenes.size() > 0);
  }

  @Override
  public boolean updateNavigation(boolean becameActive)
  {
    boolean ok = super.updateNavigation(becameActive);
    // If the base class declines, the action bar is left alone.
    if (!ok)
      return false;

    PageActionBar ab = getActionBarHelper();
    if (ab != null)
    {
      ab.clearAll(false);
      ab.setLeft(UiUtils.getString(getCasa(), R.string.btn_back), "back", UiUtils.getDrawable(getCasa(), R.drawable.icon_back), this, true);
      // Done starts disabled and is re-evaluated here only when showDoneButton is set; otherwise
      // it changes on the first row tap, since onClick always calls updateDoneButton.
      ab.setRight(UiUtils.getString(getCasa(), R.string.btn_done_android), "done", null, this, false);
      ab.setBackgroundRes(R.string.scenelist_title);
    }
    if (this.showDoneButton)
      updateDoneButton();

    return true;
  }

  @Override
  public void onClick(View view)
  {
    if (view.getTag() == "back")
    {
      UiUtils.closePage(getCasa(), getParentPopup(), this);
      return;
    }

    if (view.getTag() == "done")
    {
      confirmSelection();
      return;
    }

    if (!(view.getTag() instanceof ActionTarget))
      return;

    ActionTarget scene = (ActionTarget)view.getTag();
    // Tapping a selected item deselects it. Single modes clear first so at most one stays
    // selected; OneOrTwo does not cap taps, so a third pick disables done until one is removed.
    if (this.selectedScenes.contains(scene))
      this.selectedScenes.remove(scene);
    else
    {
      if (this.selectMode == SceneSelectMode.SceneSelectModeSingle || this.selectMode == SceneSelectMode.SceneOrUnitSelectModeSingle)
        this.selectedScenes.clear();

      this.selectedScenes.add(scene);
    }

    updateDoneButton();

    updateCheckmarks();
  }

  @Override
  public boolean onTouch(View v, MotionEvent event)
  {
    // Only a press on a move handle starts a drag; false is always returned, so the touch is not
    // consumed.
    if (v.getId() == R.id.scene_list_item_move && event.getAction() == MotionEvent.ACTION_DOWN)
    {
      if (this.dragListener == null)
        return false;

      // Walk up to the list item that carries the scene
      View item = v;
      while (!(item.getTag() instanceof ActionTarget))
        item = (View)item.getParent();

      this.dragListener.startDrag(item);
    }

    return false;
  }

  @Override
  public String toString()
  {
    return "SceneSelectPage: ";
  }
}
