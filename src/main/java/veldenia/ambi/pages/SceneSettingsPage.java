/*
 * Builds and runs a popup page that edits one scene: its name, hidden flag, icon, colour and,
 * depending on the scene's type, either an ordered list of animation steps with repeat and stay
 * toggles, or a list of conditions that each hold a time, a fade time and a list of scenes.
 * setScene must supply the scene and owning ScenePage first, because createChildView reads the
 * scene type to choose which section to show. onSetup then fills the ScrollView that
 * createChildView built. Clicks on rows and sections open picker pages whose callback objects
 * receive the row's model object and view. A long press stores the row in selectedItemView and
 * shows a delete menu, and that menu routes back into onClick.
 */
package veldenia.ambi.pages;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import veldenia.ambi.model.ActionTarget;
import veldenia.ambi.model.DateType;
import veldenia.ambi.model.FirmwareProtocol;
import veldenia.ambi.model.FixtureControl;
import veldenia.ambi.model.Scene2;
import veldenia.ambi.model.SceneCondition;
import veldenia.ambi.model.SceneLight;
import veldenia.ambi.model.SceneRef;
import veldenia.ambi.model.SceneType;
import veldenia.ambi.model.ScheduleTime;
import veldenia.ambi.model.TimeType;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

public class SceneSettingsPage extends PopupFragment implements TextWatcher,
        TextView.OnEditorActionListener, View.OnClickListener,
        AdapterView.OnItemClickListener, View.OnTouchListener, View.OnLongClickListener,
        CompoundButton.OnCheckedChangeListener,
        Refreshable
{
    /**
     * Scene being edited, assigned in setScene and read by almost every method, so it must be set
     * before the view is built.
     */
    Scene2       scene;

    private EditText nameEdit;

    ListAdapter  iconAdapter;
    /**
     * Icon view that currently wears selectorDrawable; createIconView and onItemClick move the
     * selector to another view and give the old one itemBackground again.
     */
    private View selectedIconView;
    /**
     * White item background shared by all icon views and mutated in onSetup so its stroke and
     * colour edits stay local to this page.
     */
    private GradientDrawable itemBackground;
    private Drawable selectorDrawable;

    /**
     * False after onSetup and true once onPause has stored the name.
     */
    boolean      saved;

    ScenePage    listener;                     // Listener who wants message
    /**
     * Holds the icon view built for position 0 in createIconView.
     */
    View firstStepView;
    /**
     * Row chosen by the last long press, which the delete branch of onClick acts on and
     * clearSelection resets.
     */
    private View selectedItemView;
    /**
     * SceneStepsAdapter for animation scenes that have steps, SceneConditionPicker for conditional
     * scenes, null for an animation scene with no steps; row views capture it as their drag
     * listener when they are created.
     */
    private DragReorderHandler dragHandler;
    /**
     * True when the scene belongs to a site group; the add-step and add-scene clicks then offer
     * the site group's regular scenes instead of the network's lists.
     */
    private boolean hasSourceScene;

    private int getSceneColor()
    {
        return scene.getColorRaw();
    }

    /**
     * The fragment root is the ScrollView made in createChildView, and its only child is the
     * inflated settings layout; before the view exists this returns null.
     */
    final View getContentView()
    {
        ScrollView scrollView = (ScrollView) getView();

        if (scrollView == null)
        {
            return null;
        }

        return scrollView.getChildAt(0);
    }

    /**
     * Supplies the starting value for the wait picker: the duration of the last step, or 60 when
     * the scene has no steps yet.
     */
    final int getLastStepDuration()
    {
        List<SceneRef> steps = scene.getColorStates();

        return steps.size() > 0 ? steps.get(steps.size() - 1).getDuration() : 60;
    }

    /**
     * Recycles the passed view when it is already an ImageView, as adapter views usually are, and
     * otherwise creates a new one; either way it is fully rebound to the given icon position.
     */
    View createIconView(int position, View view)
    {
        ImageView imageView;

        if (view instanceof ImageView)
        {
            imageView = (ImageView)view;
        }
        else
        {
            imageView = new ImageView(getCasa());
        }

        Bitmap bitmap = Scene2.loadIcon(getCasa(), position);

        imageView.setImageBitmap(bitmap);

        // Converts 16 dp of padding to pixels, e.g. density 2.0 gives 32 px on each side.
        int density = Math.round(16 * UiUtils.getResources(getCasa()).getDisplayMetrics().density);

        imageView.setPadding(density, density, density, density);
        // The tag keeps the icon index this view shows.
        imageView.setTag(Integer.valueOf(position));
        imageView.setAdjustViewBounds(true);

        // The view for the scene's current icon index gets the selector background and becomes
        // selectedIconView.
        if (position == scene.getIcon())
        {
            imageView.setBackground(itemBackground);
            imageView.setBackground(selectorDrawable);
            selectedIconView = imageView;
        }
        else
        {
            imageView.setBackground(itemBackground);
        }

        if (position == 0)
        {
            firstStepView = imageView;
        }

        return imageView;
    }


    /**
     * Inflates one condition block; the root and each section are tagged with the condition so
     * onClick, onLongClick and the bind methods can find it from the view alone.
     */
    private View createConditionView(SceneCondition condition)
    {
        LayoutInflater inflater = getCasa().getLayoutInflater();
        View view = inflater.inflate(R.layout.scene_setting_condition, null);
        view.setTag(condition);

        View timeSection = view.findViewById(R.id.scene_setting_condition_time);
        timeSection.setOnClickListener(this);
        // A long press on the time section is how a whole condition is chosen for deletion;
        // onLongClick accepts it because of its SceneCondition tag.
        timeSection.setOnLongClickListener(this);
        timeSection.setTag(condition);
        bindTimeValue(timeSection);

        View fadeSection = view.findViewById(R.id.scene_setting_condition_fade);
        fadeSection.setOnClickListener(this);
        fadeSection.setTag(condition);
        bindFadeValue(fadeSection);

        LinearLayout stepList = (LinearLayout) view.findViewById(R.id.scene_setting_condition_list);
        stepList.setTag(condition);
        // The step list carries the condition as its tag because fillConditionSteps reads the
        // condition from there.
        fillConditionSteps(stepList);

        View addScene = view.findViewById(R.id.scene_setting_condition_add_scene);
        addScene.setTag(condition);
        addScene.setOnClickListener(this);

        View inner = view.findViewById(R.id.scene_setting_condition_add_scene_container);
        // Drop target for dragged scenes; its tag is the condition's default condition rather than
        // the condition itself.
        inner.setOnDragListener(dragHandler);
        inner.setTag(condition.getDefaultCondition());

        return view;
    }

    /**
     * Inflates one step row tagged with its SceneRef; a step whose getScene() is null is a wait
     * step and is drawn greyed, with no scene colour.
     */
    private View createStepView(SceneRef step)
    {
        LayoutInflater inflater = getCasa().getLayoutInflater();
        View view = inflater.inflate(R.layout.scene_list_item, null);
        view.setTag(step);

        ImageView icon = (ImageView) view.findViewById(R.id.scene_list_item_icon);
        TextView label = (TextView) view.findViewById(R.id.scene_list_item_label);
        icon.setImageBitmap(step.getImage());
        label.setText(step.name());

        if (step.getScene() == null)
        {
            label.setTextColor(UiUtils.inactiveTextColor);

            // In the non-Occhio UI a wait step keeps a half-transparent icon on a clear background
            // with no stroke; otherwise the icon is hidden altogether.
            if (getCasa().getUi().isNotOcchio())
            {
                icon.setAlpha(0.5f);

                // mutate() gives this icon its own drawable state, so changing colour and stroke
                // here does not alter other views inflated from the same background.
                GradientDrawable shape = (GradientDrawable) icon.getBackground().mutate();
                shape.setColor(Color.TRANSPARENT);
                shape.setStroke(0, UiUtils.getResources(getCasa()).getColor(R.color.lightgray));

                getCasa().getUi().tintView(icon, false);
            }
            else
            {
                icon.setVisibility(View.GONE);
            }
        }
        else
        {
            GradientDrawable shape = (GradientDrawable) icon.getBackground().mutate();
            // Steps with a scene fill the icon background with the value from the scene's
            // getType() and draw a 1 px light grey stroke.
            shape.setColor(step.getScene().getType());
            shape.setStroke(1, UiUtils.getResources(getCasa()).getColor(R.color.lightgray));
        }


        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        view.setOnDragListener(dragHandler);

        // The checkbox is hidden and the move handle is shown; touching the handle starts a drag
        // through onTouch.
        View checkbox = view.findViewById(R.id.scene_list_item_checkbox);
        checkbox.setVisibility(View.GONE);

        View moveButton = view.findViewById(R.id.scene_list_item_move);
        moveButton.setVisibility(View.VISIBLE);
        moveButton.setOnTouchListener(this);

        TextView detail = (TextView) view.findViewById(R.id.scene_list_item_detail);
        detail.setVisibility(View.VISIBLE);
        setStepLabel(step, detail);

        return view;
    }

    /**
     * The position argument becomes the step duration, with 0 raised to 1: position 0 gives
     * duration 1 and position 30 gives 30. The step is added to the model only, not to the visible
     * list.
     */
    void addNewStep(Scene2 parent, int position)
    {
        SceneRef ref = new SceneRef(getCasa(), parent);
        ref.setDuration(position == 0 ? 1 : position);
        ref.setSceneType(SceneType.SceneTypeAnimation);

        scene.onMemberAdded(ref);

        listener.updateButtons(getActionBarHelper());
    }

    /**
     * Builds the detail text for a step row, and does nothing when either argument is null.
     */
    void setStepLabel(SceneRef step, TextView detail)
    {
        if (step == null || detail == null)
        {
            return;
        }

        String text;

        if (step.getScene() != null)
        {
            switch (step.getSceneType())
            {
                case SceneTypeAnimation:
                    // With a new enough protocol, an animation step shows its level and fade, e.g.
                    // level 0.75 gives "75% ~ " followed by the formatted duration.
                    if (scene.getNetwork() != null && scene.getNetwork().getProtocolVersion() < FirmwareProtocol.ProtocolVersionWithAnimMultiplier.getValue())
                    {
                        // Older protocol versions have no level multiplier for animation steps.
                        text = UiUtils.formatDuration(step.getDuration(), null);
                    }
                    else
                    {
                        String fade = UiUtils.formatDuration(step.getDuration(), null);
                        // Locale.US keeps ASCII digits whatever the device language is; Math.round
                        // on a float yields an int, which matches %d.
                        text = String.format(Locale.US, "%d%% ~ %s", Math.round(step.getLevel() * 100.0f), fade);
                    }
                    break;
                case SceneTypeConditional:
                    // Conditional steps show only their level, e.g. 0.4 gives "40%".
                    text = String.format(Locale.US, "%d%%", Math.round(step.getLevel() * 100.0f));
                    break;
                default:
                    text = UiUtils.formatDuration(step.getDuration(), null);
                    break;
            }
        }
        else
        {
            // Wait steps have no level, so only their duration is shown.
            text = UiUtils.formatDuration(step.getDuration(), null);
        }

        detail.setText(text);
    }

    /**
     * Rebuilds every step row of one condition from the model, using the condition stored in the
     * list's tag; it does nothing for a null parent or a parent with a different tag.
     */
    void fillConditionSteps(ViewGroup parent)
    {
        if (parent == null || !(parent.getTag() instanceof SceneCondition))
        {
            return;
        }

        SceneCondition condition = (SceneCondition) parent.getTag();
        List<SceneRef> steps = condition.getConditionList();

        // Clearing first keeps rows from doubling when this runs again after a deletion.
        parent.removeAllViews();

        for (SceneRef step : steps)
        {
            View stepView = createStepView(step);
            parent.addView(stepView);
        }
    }

    /**
     * Rebuilds the whole condition list from the scene, so any view reference held from before,
     * such as selectedItemView, no longer points into the list.
     */
    private void fillConditions(ViewGroup list)
    {
        List<SceneCondition> conditions = scene.getConditions();

        list.removeAllViews();

        for (SceneCondition item : conditions)
        {
            View view = createConditionView(item);
            list.addView(view);
        }
    }

    /**
     * A corner radius of 100 dp is larger than half of any icon cell, so the shape is drawn with
     * fully rounded ends.
     */
    private GradientDrawable createRoundBackground(int color1)
    {
        GradientDrawable round = new GradientDrawable();
        round.setShape(GradientDrawable.RECTANGLE);
        round.setCornerRadius(100 * UiUtils.getResources(getCasa()).getDisplayMetrics().density);
        round.setColor(color1);
        // The stroke is 1 dp rounded to pixels, e.g. density 2.75 gives 3 px.
        round.setStroke(Math.round((float) 1 * UiUtils.getResources(getCasa()).getDisplayMetrics().density),
                UiUtils.getResources(getCasa()).getColor(R.color.lightgray));

        return round;
    }

    /**
     * Shows the fade time of the condition stored in the section's tag.
     */
    void bindFadeValue(View view)
    {
        SceneCondition condition = (SceneCondition) view.getTag();

        TextView value = (TextView) view.findViewById(R.id.scene_setting_condition_fade_value);
        value.setText(UiUtils.formatDuration(condition.getFadeTime(), null));
    }

    /**
     * Shows the date description and the clock time of the condition's schedule from the section's
     * tag.
     */
    void bindTimeValue(View view)
    {
        SceneCondition condition = (SceneCondition) view.getTag();
        ScheduleTime time = condition.getTime();

        TextView date = (TextView) view.findViewById(R.id.scene_setting_condition_time_date);
        date.setText(time.describe());

        TextView text = (TextView) view.findViewById(R.id.scene_setting_condition_time_time);
        text.setText(time.formatTime());
    }

    @Override
    void onSetup()
    {
        // Cleared here so that only a later onPause marks the page as saved.
        saved = false;

        View content = getContentView();

        // Nothing can be bound until createChildView has produced the view.
        if (content == null)
        {
            return;
        }

        if (scene.getType2() == SceneType.SceneTypeAnimation)
        {
            List<SceneRef> colorStates = scene.getColorStates();

            LinearLayout stepList = (LinearLayout) content.findViewById(R.id.scene_setting_steps_list);

            if (colorStates.size() > 0)
            {
                // Created before the rows because createStepView hands dragHandler to each row as
                // its drag listener.
                dragHandler = new SceneStepsAdapter(this);
                stepList.removeAllViews();
                for (SceneRef ref : colorStates)
                {
                    View view = createStepView(ref);
                    stepList.addView(view);
                }
            }
            else
            {
                // With no steps, the list and its header are hidden; with a null dragHandler,
                // onTouch never starts a drag.
                dragHandler = null;
                stepList.setVisibility(View.GONE);
                content.findViewById(R.id.scene_setting_steps_list_first).setVisibility(View.GONE);
            }

            TextView addStep = (TextView) content.findViewById(R.id.scene_setting_add_step);
            TextView addWait = (TextView) content.findViewById(R.id.scene_setting_add_wait);

            addStep.setOnClickListener(this);
            addWait.setOnClickListener(this);

            View[] possibleGhosts = { addStep, addWait };
            getCasa().getUi().tintViews(possibleGhosts, true);

            ToggleButton repeat = (ToggleButton) content.findViewById(R.id.scene_setting_repeat);
            // Each toggle is set before its listener is attached, so the initial state does not
            // write back to the scene through onCheckedChanged.
            repeat.setChecked(scene.isAnimated());
            repeat.setOnCheckedChangeListener(this);

            ToggleButton stays = (ToggleButton) content.findViewById(R.id.scene_setting_stays);
            stays.setChecked(scene.isDimmable());
            stays.setOnCheckedChangeListener(this);

            View container = content.findViewById(R.id.scene_setting_stays_container);
            // The stays row is shown only while the scene is not animated, and onCheckedChanged
            // recomputes this when repeat is toggled.
            MorePage.setRowVisibility(container, !scene.isAnimated(), 0);
        }
        else if (scene.getType2() == SceneType.SceneTypeConditional)
        {
            LinearLayout conditionList = (LinearLayout) content.findViewById(R.id.scene_setting_condition_list);

            View addCondition = content.findViewById(R.id.scene_setting_condition_add);
            addCondition.setOnClickListener(this);

            // Assigned before fillConditions so every condition and step view built there receives
            // this drag listener.
            dragHandler = new SceneConditionPicker(this);
            fillConditions(conditionList);
        }

        content.setBackgroundColor(UiUtils.getResources(getCasa()).getColor(R.color.lightbackground));

        // mutate() keeps the stroke and colour changes below from reaching other users of the
        // itembg drawable.
        itemBackground = (GradientDrawable) UiUtils.getDrawable(getCasa(), R.drawable.itembg).mutate();

        if (getCasa().getUi().isOcchio())
        {
            itemBackground.setStroke(0, 0);
        }

        itemBackground.setColor(Color.WHITE);

        // In the Occhio UI the selector is transparent; otherwise it is the scene colour with its
        // alpha byte forced to 0xff, e.g. 0x3366cc becomes opaque 0xff3366cc.
        selectorDrawable = createRoundBackground(getCasa().getUi().isOcchio() ?
                Color.TRANSPARENT : getSceneColor() | (0xff << 24));

        nameEdit = (EditText) content.findViewById(R.id.scene_setting_name);
        nameEdit.setText(scene.name());
        nameEdit.setOnEditorActionListener(this);
        nameEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        UiUtils.setupEditText(getCasa(), nameEdit);
        // The text watcher is added after setText, so filling in the current name does not trigger
        // afterTextChanged.
        nameEdit.addTextChangedListener(this);

        ToggleButton hidden = (ToggleButton) content.findViewById(R.id.scene_setting_hidden);
        hidden.setChecked(scene.isHidden());
        hidden.setOnCheckedChangeListener(this);

        // The parent of the colour row is the panel that gets replaced by a colour wheel.
        View colorParent = (View) content.findViewById(R.id.scene_setting_color).getParent();
        ViewGroup colorPanel = (ViewGroup) colorParent;

        // Once hidden, the panel fails this check, so running onSetup again does not insert a
        // second wheel.
        if (colorPanel.getVisibility() != View.GONE)
        {
            ViewGroup p = (ViewGroup) colorPanel.getParent();
            int i = p.indexOfChild(colorPanel);

            // The sibling right after the panel is hidden along with it.
            p.getChildAt(i + 1).setVisibility(View.GONE);
            colorPanel.setVisibility(View.GONE);

            try
            {
                JSONObject control = new JSONObject("{\"type\":\"rgb\"}");
                FixtureControl fc = FixtureControl.fromJson(getCasa(), control);
                // Inflates the layout at index 2 of an rgb fixture control and binds it to the
                // scene through ColorWheel.
                ViewGroup view = (ViewGroup) getCasa().getLayoutInflater().inflate(fc.getLayouts()[2], null);
                view.setBackgroundColor(Color.WHITE);
                new ColorWheel(view, scene, getCasa(), fc);

                if (!getCasa().getUi().isOcchio())
                {
                    // Inserting at the panel's old index puts the wheel where the panel was; in
                    // the Occhio UI nothing is inserted.
                    p.addView(view, i);
                }
            }
            catch (Exception e)
            {
            }
        }

        GridView grid = (GridView) content.findViewById(R.id.scene_setting_icons);
        grid.invalidateViews();
        iconAdapter = new IconAdapter(this);
        grid.setOnItemClickListener(this);
        grid.setSelector(selectorDrawable);
        grid.setAdapter(iconAdapter);
        // The grid height is adjusted after a 100 ms delay by GridHeightUpdater.
        UiUtils.runDelayed(getCasa(), new GridHeightUpdater(this, grid), 100);
    }

    /**
     * Applies the current scene color to the icon selector.
     */
    public void updateWindowBackground()
    {
        ((GradientDrawable) selectorDrawable).setColor(getSceneColor() | (0xff << 24));

        // Reapplies the selector so the selected icon is redrawn in the new scene colour.
        if (selectedIconView != null)
        {
            selectedIconView.setBackground(itemBackground);
            selectedIconView.setBackground(selectorDrawable);
        }
    }

    public void setScene(Scene2 scene, ScenePage scenePage)
    {
        this.scene = scene;
        this.listener = scenePage;
        // The scene and listener must be set before createChildView runs; hasSourceScene is worked
        // out once, here.
        this.hasSourceScene = (scene.getSiteGroup() != null);
    }

    /** TextWatcher interface. **/

    @Override
    public void afterTextChanged(Editable arg0)
    {
        // Writes the name to the scene on every edit, so the model always matches the field.
        scene.setName(nameEdit.getText().toString());
    }

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

    /** Fragment interface. **/

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        CasaLog.info(this + "onCreateView");

        View view = inflater.inflate(R.layout.scene_settings, parent, false);
        View animation = view.findViewById(R.id.scene_setting_animation);
        // Only the section for the scene's type is visible; onSetup binds the same section.
        animation.setVisibility(scene.getType2() == SceneType.SceneTypeAnimation ? View.VISIBLE : View.GONE);

        View conditional = view.findViewById(R.id.scene_setting_condition);
        conditional.setVisibility(scene.getType2() == SceneType.SceneTypeConditional ? View.VISIBLE : View.GONE);

        // The ScrollView wrapper is what getContentView casts getView() to, and its single child
        // is this layout.
        ScrollView scrollView = new ScrollView(getCasa());
        scrollView.addView(view);
        scrollView.setFillViewport(true);

        return scrollView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Dropped with the view; onSetup creates a new adapter.
        iconAdapter = null;
    }

    @Override
    public void clearSelection()
    {
        if (selectedItemView != null)
        {
            selectedItemView.setSelected(false);
            selectedItemView = null;
        }
    }

    /**
     * When the base class reports a change, the owning ScenePage rebuilds its action-bar buttons;
     * the method always returns false.
     */
    @Override
    public boolean updateNavigation(boolean refresh)
    {
        if (super.updateNavigation(refresh))
        {
            listener.updateButtons(getActionBarHelper());
        }

        return false;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Guarded because a pause can come before setScene or onSetup; this stores any name typed
        // since the last watcher call.
        if (scene != null && nameEdit != null)
        {
            scene.setName(nameEdit.getText().toString());
        }

        UiUtils.hideKeyboard(getContentView(), getCasa(), getParentPopup());
        saved = true;
    }

    /** CompoundButton.OnCheckedChangeListener interface. **/

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked)
    {
        if (button.getId() == R.id.scene_setting_repeat)
        {
            // Toggling repeat calls setFlag, then the stays row's visibility is recomputed from
            // isAnimated; the row is found two parents above the toggle.
            scene.setFlag(checked);

            View container = ((View) button.getParent().getParent()).findViewById(R.id.scene_setting_stays_container);
            MorePage.setRowVisibility(container, !scene.isAnimated(), 0);
        }
        else if (button.getId() == R.id.scene_setting_hidden)
        {
            scene.setHidden(checked);
        }
        else if (button.getId() == R.id.scene_setting_stays)
        {
            scene.setVisible(checked);
        }
    }

    /** View.OnClickListener interface. **/

    @Override
    public void onClick(View view)
    {
        // Any click other than one on the name field ends editing by removing its focus and hiding
        // the keyboard.
        if (view != nameEdit)
        {
            nameEdit.clearFocus();

            UiUtils.hideKeyboard(getContentView(), getCasa(), getParentPopup());
        }

        // Matches the delete item that onLongClick adds to the action menu under
        // R.string.btn_delete.
        if (view.getId() == R.string.btn_delete)
        {
            if (selectedItemView != null)
            {
                Object tag = selectedItemView.getTag();

                if (tag instanceof SceneRef)
                {
                    SceneRef ref = (SceneRef) tag;

                    // An animation step is removed from the model first and then its row; when the
                    // list becomes empty, the list and its header are hidden, as in onSetup.
                    if (ref.getSceneType() == SceneType.SceneTypeAnimation)
                    {
                        scene.onMemberRemoved(ref);

                        View content = getContentView();
                        LinearLayout stepList = null;

                        if (content != null)
                        {
                            stepList = (LinearLayout) content.findViewById(R.id.scene_setting_steps_list);
                        }

                        if (selectedItemView != null && stepList != null)
                        {
                            stepList.removeView(selectedItemView);

                            if (stepList.getChildCount() == 0)
                            {
                                stepList.setVisibility(View.GONE);
                                content.findViewById(R.id.scene_setting_steps_list_first).setVisibility(View.GONE);
                            }
                        }

                        listener.updateButtons(getActionBarHelper());
                    }
                    else if (ref.getSceneType() == SceneType.SceneTypeConditional)
                    {
                        // A conditional step row sits in its condition's step list, whose tag is
                        // the condition; the list is edited, stored back with setConditions, and
                        // the rows are rebuilt.
                        ViewGroup parentView = (ViewGroup) selectedItemView.getParent();
                        SceneCondition condition = (SceneCondition) parentView.getTag();
                        List<SceneRef> list = condition.getConditionList();
                        list.remove(ref);
                        condition.setConditions(list);

                        fillConditionSteps(parentView);
                    }
                }
                else if (tag instanceof SceneCondition)
                {
                    SceneCondition condition = (SceneCondition) tag;
                    scene.onConditionRemoved(condition);

                    // The long-pressed view is the condition's time section, and the view two
                    // parents above it is taken to be the condition list that fillConditions
                    // refills.
                    ViewGroup listView = (ViewGroup) selectedItemView.getParent().getParent();
                    fillConditions(listView);
                }
            }
        }
        else if (view.getId() == R.id.scene_setting_add_step)
        {
            SceneSelectPage page = (SceneSelectPage)getCasa().getUi().showPage("SceneSelectPage", SceneSelectPage.class, true, true, getParentPopup(), null, null);
            // Offers the site group's regular scenes when there is a site group, otherwise the
            // network's step scenes; SceneListCallback receives the choice.
            List<Scene2> scenes = hasSourceScene ?
                    scene.getSiteGroup().getRegularScenes() : scene.getNetwork().getStepScenes();
            page.setData(scenes, null, SceneSelectMode.SceneSelectModeSingle, true, false,
                    new SceneListCallback(this));
        }
        else if (view.getId() == R.id.scene_setting_add_wait)
        {
            IntervalPickerPage time = (IntervalPickerPage)getCasa().getUi().showPage("IntervalPickerPage", IntervalPickerPage.class, true, true, getParentPopup(), null, null);
            String text = UiUtils.getString(getCasa(), R.string.time_waitFor);
            // The wait picker starts at the last step's duration, or at 60 when there are no
            // steps.
            time.configure(IntervalPickerPage.IntervalType.IntervalTypeHourMinuteSecond, text, 1, 0xb6cf, getLastStepDuration(),
                    true, null, new SelectionCallback(this));
        }
        else if (view.getTag() instanceof SceneRef) {
            SceneRef ref = (SceneRef) view.getTag();

            if (ref.getSceneType() == SceneType.SceneTypeAnimation)
            {
                IntervalPickerPage time = (IntervalPickerPage)getCasa().getUi().showPage("IntervalPickerPage", IntervalPickerPage.class, true, true, getParentPopup(), null, null);

                // The title depends on the step: "fade in" for a scene step, "wait for" for a wait
                // step.
                String text = ref.getScene() != null ? UiUtils.getString(getCasa(), R.string.time_fadeInDuration) :
                        UiUtils.getString(getCasa(), R.string.time_waitFor);

                SceneItemUpdater callback = new SceneItemUpdater(this, ref, view);

                // Older protocol versions don't support adjusting the level (fade time modifier)
                // of animation steps.
                boolean skipSlider = scene.getNetwork() != null &&
                        scene.getNetwork().getProtocolVersion() < FirmwareProtocol.ProtocolVersionWithAnimMultiplier.getValue();

                // Wait steps have no level.
                skipSlider = skipSlider || ref.getScene() == null;

                // Passing the ref enables the level slider; null hides it for old protocols and
                // wait steps.
                time.configure(IntervalPickerPage.IntervalType.IntervalTypeHourMinuteSecond, text, 1, 0xb6cf, ref.getDuration(),
                        false, skipSlider ? null : ref, callback);
            }
            else if (ref.getSceneType() == SceneType.SceneTypeConditional)
            {
                // A conditional step is edited in the device screen through a SceneLight built
                // from the ref, and SceneDetailCallback gets the result along with the row view.
                SceneLight light = new SceneLight(ref);
                SceneDetailCallback onComplete = new SceneDetailCallback(this, ref, view);

                getCasa().getUi().openDevice(light, false, onComplete);
            }
        }
        else if (view.getId() == R.id.scene_setting_condition_time)
        {
            SceneCondition condition = (SceneCondition) view.getTag();

            TimePage page = (TimePage)getCasa().getUi().showPage("TimePage", TimePage.class, true, true, getParentPopup(), null, null);
            // The time picker is limited to weekday selection, and FixtureSelectCallback gets the
            // condition and its section view.
            page.setup(condition.getTime(), UiUtils.getString(getCasa(), R.string.scene_condition),
                    new FixtureSelectCallback(this, condition, view),
                    TimeSelectionMode.TimeSelectionOnlyWeekdays);
        }
        else if (view.getId() == R.id.scene_setting_condition_fade)
        {
            SceneCondition condition = (SceneCondition)view.getTag();

            IntervalPickerPage page = (IntervalPickerPage)getCasa().getUi().showPage("IntervalPickerPage", IntervalPickerPage.class, true, true, getParentPopup(), null, null);
            // The fade picker uses minutes and seconds, with 1 as its lower bound and 3659 as its
            // upper bound.
            page.configure(IntervalPickerPage.IntervalType.IntervalTypeMinuteSecond, UiUtils.getString(getCasa(), R.string.time_fadeInDuration), 1, 3659,
                    condition.getFadeTime(), false, null, new SliderCallback2(this, condition, view));
        }
        else if (view.getId() == R.id.scene_setting_condition_add_scene)
        {
            SceneCondition condition = (SceneCondition)view.getTag();

            SceneSelectPage page = (SceneSelectPage)getCasa().getUi().showPage("SceneSelectPage", SceneSelectPage.class, true, true, getParentPopup(), null, null);
            // Offers the site group's regular scenes or the network's condition scenes, and
            // SceneConditionAddCallback adds the choice to this condition.
            List<Scene2> scenes = hasSourceScene ?
                    scene.getSiteGroup().getRegularScenes() : scene.getNetwork().getConditionScenes();

            page.setData(scenes, null, SceneSelectMode.SceneSelectModeSingle, true, false,
                    new SceneConditionAddCallback (this, condition, view));
        }
        else if (view.getId() == R.id.scene_setting_condition_add)
        {
            // A new condition starts on every weekday at 08:00; it is added to the scene, and the
            // whole list is rebuilt from the model.
            SceneCondition condition = new SceneCondition(getCasa());
            ScheduleTime time = condition.getTime();
            time.setDateType(DateType.DateTypeWeekdays);
            time.setWeekdays(ScheduleTime.ALL_DAYS_MASK);
            time.setHour(8);
            time.setTimeType(TimeType.TimeTypeHourMinute);
            time.setMinute(0);

            scene.onConditionAdded(condition);

            // The condition list is found as a sibling of the add button under the same parent.
            ViewGroup conditionView = (ViewGroup) ((View)view.getParent()).findViewById(R.id.scene_setting_condition_list);
            fillConditions(conditionView);
        }
    }

    /** android.content.ComponentCallbacks interface. **/

    @Override
    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);
        // After a configuration change the page takes itself out of navigation.
        removeFromNavigation();
    }

    @Override
    public boolean onEditorAction(TextView view, int i, KeyEvent event)
    {
        CasaLog.info(this + "onEditorAction " + view + " i=" + i + " key=" + event);

        if (view == nameEdit)
        {
            // Stores the name on any editor action; returning false lets the default IME handling
            // go ahead.
            scene.setName(nameEdit.getText().toString());
        }

        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        CasaLog.info(this + "onItemClick " + view);

        UiUtils.hideKeyboard(getContentView(), getCasa(), getParentPopup());

        // The previously selected icon gets the plain background back before the tapped one takes
        // the selector.
        if (selectedIconView != null)
        {
            selectedIconView.setBackground(itemBackground);
        }

        selectedIconView = view;
        selectedIconView.setBackground(selectorDrawable);
        // The grid position is saved as the scene's icon index, the same index createIconView
        // compares against.
        scene.setIcon(position);
    }

    @Override
    public boolean onLongClick(View view)
    {
        Object tag = view.getTag();

        // Only step rows (SceneRef) and condition time sections (SceneCondition) can be chosen;
        // for other views false is returned so normal long-press handling continues.
        if (!(tag instanceof SceneRef) && !(tag instanceof SceneCondition))
        {
            return false;
        }

        selectedItemView = view;
        view.setSelected(true);

        ActionMenuFragment menu = ActionMenuFragment.newInstance(getCasa());
        // The delete item uses this page as its click listener, so choosing it arrives in onClick.
        menu.addItem(R.string.btn_delete, this);

        menu.showMenu(this, "SceneRef", view);

        return true;
    }

    @Override
    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if (v.getId() == R.id.scene_list_item_move && event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // A drag starts only on ACTION_DOWN on a move handle, and only when the handler has
            // more than one item, since a single item has nowhere to go.
            if (dragHandler != null && dragHandler.getItems().size() > 1)
            {
                View current = v;

                // Climbs from the handle to the first ancestor whose tag is an ActionTarget, which
                // is the row to drag; if none is found, no drag starts.
                while (current != null && !(current.getTag() instanceof ActionTarget))
                {
                    current = (View) current.getParent();
                }

                if (current != null)
                {
                    dragHandler.startDrag(current);
                }
            }
        }

        // Returning false leaves the touch unconsumed, so other handlers still see it.
        return false;
    }

    @Override
    public void refresh()
    {
        if (listener != null)
        {
            // Refreshing is delegated to the owning ScenePage, when one is set.
            listener.refresh();
        }
    }

    @Override
    public String toString()
    {
        // Used as the prefix of this page's log lines, e.g. "SceneSettings: onItemClick ...".
        return "SceneSettings: ";
    }
}
