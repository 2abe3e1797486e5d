/*
 * Shows a dialog overlay that turns touch drags on a UnitState target into brightness, colour
 * temperature or auxiliary level changes. Motion reaches handleMotion either from outside or from
 * onTouch. The first event records an origin, later events pick a pan mode through
 * determinePanType and detectPanType, and the matching adjust method moves the shared 0..1 level
 * and redraws. Each change posts this object to the handler, whose run() writes the value to the
 * target and sets pendingUpdate, which reset() later turns into change signals. Events that arrive
 * before the views and handler exist are queued as copies and replayed, and a static flag keeps
 * one instance shown at a time.
 */
package veldenia.ambi.pages;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import veldenia.ambi.model.Domain;
import veldenia.ambi.model.EventType;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Scene2;
import veldenia.ambi.model.SceneMember;
import veldenia.ambi.model.Unit;
import veldenia.ambi.model.UnitState;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DimmerView extends DialogFragment implements View.OnLayoutChangeListener, View.OnTouchListener, Runnable {

    /**
     * Shared by all instances: set in show() before the fragment is added and cleared in
     * onDetach().
     */
    private static boolean showing = false;
    Casa casa;
    private Domain domain;

    /**
     * Normalised position used by every mode: brightness in Level mode, position between
     * minTemperature and maxTemperature in Temperature mode, and the top/bottom split in Vertical
     * mode.
     */
    private float level;
    private int temperature;
    private int minTemperature;
    private int maxTemperature;

    /**
     * pendingUpdate is set only by run() after a value has been written to currentTarget; reset()
     * broadcasts change signals only when it is set.
     */
    private UnitState currentTarget;
    private boolean pendingUpdate;
    /**
     * panType is the active gesture mode, while lastPanType caches the mode determinePanType chose
     * for the target so detectPanType can return it for vertical drags.
     */
    private DimmerPanType panType = DimmerPanType.DimmerPanTypeSelecting;
    private DimmerPanType lastPanType = DimmerPanType.DimmerPanTypeSelecting;

    private View dialogView;

    private ProgressBar levelBar;
    private View verticalContainer;
    private View verticalBar;
    private View verticalCenter;
    View verticalPin;
    private TextView tooltip;
    private TextView topLabel;
    private TextView bottomLabel;
    private View bottomSpace;
    private View topSpace;

    Handler handler;
    private float tooltipY;
    private float tooltipX;
    private GradientDrawable gradientBackground;
    private GestureDetector gestureDetector;
    /**
     * Copies made with MotionEvent.obtain; this object owns them and recycles each one after
     * replay or in reset().
     */
    private ArrayList<MotionEvent> pendingEvents = new ArrayList<>();
    private Dialog dialog;
    /**
     * NaN means no event has been seen yet, so handleMotion treats the next event as the origin.
     */
    float lastY = Float.NaN;
    float lastX = Float.NaN;
    float startX;
    float startY;
    /**
     * Pixels of drag for a full 0..1 sweep, four times the lamp dimension; with a 50 px lamp it is
     * 200, so a 50 px drag moves level by 0.25.
     */
    private int dragScale;
    /**
     * Gap between dialog-local touch coordinates and the frame the gesture started in, captured on
     * the first MOVE in onTouch so the handover does not make the value jump.
     */
    float touchOffsetX;
    float touchOffsetY;
    boolean touchStarted;

    public static boolean isShowing() {
        return showing;
    }

    /**
     * When a value was written, a scene target signals every distinct scene on its networks that
     * uses any member fixture, and any other target signals each of its units; then all gesture
     * state is cleared.
     */
    private void reset() {
        if (currentTarget != null && pendingUpdate) {
            if (currentTarget instanceof Scene2) {
                Scene2 scene2 = (Scene2) currentTarget;
                List<Scene2> scenesToBeUpdated = new ArrayList<>();
                for (SceneMember member : scene2.getMembers()) {
                    Unit m = member.getFixture();
                    // Uses the scene's own network when set, else every network of its site group;
                    // with neither, that member adds no scenes.
                    List<Network2> networks = new ArrayList<>();
                    if (scene2.getNetwork() != null) {
                        networks.add(scene2.getNetwork());
                    } else if (scene2.getSiteGroup() != null) {
                        networks.addAll(scene2.getSiteGroup().getNetworks());
                    }
                    for (Network2 n : networks) {
                        List<Scene2> scenesUsing = n.findScenesUsing(m);
                        if (scenesUsing != null) {
                            for (Scene2 s : scenesUsing) {
                                // The contains check makes a scene that shares several fixtures
                                // with the target receive one signal only.
                                if (!scenesToBeUpdated.contains(s)) {
                                    scenesToBeUpdated.add(s);
                                }
                            }
                        }
                    }
                }
                for (Scene2 s : scenesToBeUpdated) {
                    domain.dispatchSignal(EventType.sceneStateWasChanged, s);
                }
            } else {
                for (Unit unit : currentTarget.getUnits()) {
                    domain.dispatchSignal(EventType.unitStateWasChanged, unit);
                }
            }
        }
        currentTarget = null;
        lastY = Float.NaN;
        lastX = Float.NaN;
        startY = Float.NaN;
        startX = Float.NaN;
        touchOffsetX = touchOffsetY = 0;
        touchStarted = false;
        for (MotionEvent event : pendingEvents) {
            event.recycle();
        }
        pendingEvents.clear();
        // Returning to Selecting makes the next gesture choose its mode afresh.
        lastPanType = panType = DimmerPanType.DimmerPanTypeSelecting;
        pendingUpdate = false;
    }

    /**
     * Hides every control, then reveals only the ones the current panType needs, and reattaches
     * the touch listener.
     */
    private void updateViews() {
        levelBar.setAlpha(0.0f);
        topLabel.setAlpha(0.0f);
        bottomLabel.setAlpha(0.0f);
        verticalContainer.setAlpha(0.0f);
        tooltip.setAlpha(0.0f);
        dialogView.setAlpha(1.0f);
        dialogView.setOnTouchListener(this);
        switch (panType) {
            case DimmerPanTypeLevel:
                tooltip.getBackground().setLevel(5000);
                levelBar.setAlpha(1.0f);
                tooltip.setAlpha(1.0f);
                break;

            case DimmerPanTypeTemperature:
                topLabel.setAlpha(1.0f);
                bottomLabel.setAlpha(1.0f);
                verticalContainer.setAlpha(1.0f);
                verticalCenter.setAlpha(0);
                tooltip.setAlpha(1.0f);
                tooltip.getBackground().setLevel(2500);
                // Minimum at the top and maximum at the bottom matches updateTemperatureDisplay,
                // where the pin moves down as level rises.
                topLabel.setText(String.format(Locale.US, "%d K", minTemperature));
                bottomLabel.setText(String.format(Locale.US, "%d K", maxTemperature));
                ((GradientDrawable) topLabel.getBackground()).setColor(UiUtils.getResources(getCasa()).getColor(R.color.gray));
                ((GradientDrawable) bottomLabel.getBackground()).setColor(UiUtils.getResources(getCasa()).getColor(R.color.gray));
                break;

            case DimmerPanTypeVertical:
                topLabel.setAlpha(1.0f);
                bottomLabel.setAlpha(1.0f);
                ((GradientDrawable) topLabel.getBackground()).setColor(UiUtils.getResources(getCasa()).getColor(R.color.secondaryhighlight));
                ((GradientDrawable) bottomLabel.getBackground()).setColor(UiUtils.getResources(getCasa()).getColor(R.color.secondaryhighlight));
                verticalContainer.setAlpha(1.0f);
                verticalCenter.setAlpha(1.0f);
                break;
        }
    }

    private void updateLevelDisplay() {
        // The 0..1000 scale matches the levelBar max set in onCreateDialog; level 0.0004 rounds to
        // 0 and snaps to exactly 0, and 0.9996 rounds to 1000 and snaps to 1.
        int value = Math.round(level * 1000);

        // snap to the ends of the range
        if (value == 0) {
            level = 0;
        } else if (value == 1000) {
            level = 1.0f;
        }

        levelBar.setProgress(value);
        // white background whose opacity follows the level
        gradientBackground.setColor((0xFFFFFF & 0xFFFFFF) + ((Math.round(256f * (float) (0.6 + 0.3 * level)) & 0xFF) << 24));
        // The tooltip sits above the bar, less its top margin, horizontally at the level's
        // fraction of the bar width; a 600 px bar at level 0.25 puts its centre 150 px from the
        // bar's left.
        tooltipY = levelBar.getY() - ((ViewGroup.MarginLayoutParams) levelBar.getLayoutParams()).topMargin;
        tooltipX = levelBar.getX() + Math.round(level * levelBar.getWidth());
        tooltip.setText(String.format(Locale.US, "%d%%", Math.round(100f * level)));
        tooltip.setTranslationX(tooltipX - (tooltip.getWidth() / 2));
        tooltip.setTranslationY(tooltipY - tooltip.getHeight());
        tooltip.bringToFront();
    }

    /**
     * The window is tinted with the colour for the current temperature, and the pin is centred on
     * level * height down the bar: height 400, level 0.5 and pin height 20 give bar top + 190.
     */
    final void updateTemperatureDisplay() {
        int argb = UiUtils.temperatureColor(temperature, 0.85f);
        gradientBackground.setColor(argb);
        float height = verticalBar.getHeight();
        float y = verticalBar.getY();
        verticalPin.setY(y - verticalPin.getHeight() / 2 + level * height);
        verticalPin.bringToFront();
        tooltipY = verticalContainer.getY() + y + (height * level);
        // The tooltip is placed left of the vertical container, using the levelBar top margin as
        // the gap, and centred on the pin's height.
        tooltipX = verticalContainer.getX() - ((ViewGroup.MarginLayoutParams) levelBar.getLayoutParams()).topMargin;
        tooltip.setText(String.format(Locale.US, "%dK", temperature));
        tooltip.setTranslationX(tooltipX - tooltip.getWidth());
        tooltip.setTranslationY(tooltipY - tooltip.getHeight() / 2);
        tooltip.bringToFront();
    }

    /**
     * Calls show(), which returns at once while the static flag is set, so repeated calls add no
     * second dialog.
     */
    private void showFallbackView() {
        show(getCasa().getSupportFragmentManager(), "sliderView");
    }

    private void updateVerticalDisplay() {
        // Uses a 0..100 scale with the same end snapping as the level display; level 0.2 shows 80
        // on top and 20 below.
        int value = Math.round(level * 100f);

        if (value == 0) {
            level = 0;
        } else if (value == 100) {
            level = 1.0f;
        }

        topLabel.setText(String.valueOf(100 - value));
        bottomLabel.setText(String.valueOf(value));

        // top and bottom opacity are split according to the level
        int[] colors = {
                (0xFFFFFF & 0xFFFFFF) + ((Math.round(255f * (0.0f + 1.0f * (1.0f - level))) & 0xFF) << 24),
                (0xFFFFFF & 0xFFFFFF) + ((Math.round(255f * (0.0f + 1.0f * level)) & 0xFF) << 24),
        };

        gradientBackground.setColors(colors);
        float height = verticalBar.getHeight();
        float y = verticalBar.getY();
        verticalPin.setY(y - verticalPin.getHeight() / 2 + height * level);
    }

    /**
     * Measures displacement from the origin in the dialog frame: under 10 px on both axes stays
     * Selecting, a mostly vertical drag keeps the target's cached mode, and anything else, ties
     * included, becomes Level; dx 12 and dy 4 give Level, dx 3 and dy 15 give lastPanType.
     */
    private DimmerPanType detectPanType(MotionEvent motionEvent) {
        float offsetX = Math.abs(motionEvent.getX() - touchOffsetX - startX);
        float offsetY = Math.abs(motionEvent.getY() - touchOffsetY - startY);
        float max = Math.max(offsetX, offsetY);
        if (max < 10) {
            return DimmerPanType.DimmerPanTypeSelecting;
        } else {
            if (offsetY > offsetX) {
                return lastPanType;
            }
            return DimmerPanType.DimmerPanTypeLevel;
        }
    }

    private void adjustLevel(float offsetX) {
        // The delta is scaled by dragScale, and the post makes run() write the new level on the
        // handler's thread.
        level = UiUtils.clamp(level + ((float)offsetX / dragScale));
        updateLevelDisplay();
        handler.post(this);
    }

    /**
     * Decides only on the first call of a gesture: an aux level gives Vertical with the offset, a
     * filled temperature range gives Temperature, and anything else gives None with level from
     * getRange.
     */
    private DimmerPanType determinePanType(UnitState target) {
        if (lastPanType == DimmerPanType.DimmerPanTypeSelecting) {
            currentTarget = target;
            int[] range = new int[2];
            if (currentTarget.hasAuxLevel()) {
                lastPanType = DimmerPanType.DimmerPanTypeVertical;
                level = currentTarget.getOffset();
            } else if (currentTarget.containsAll(range)) {
                lastPanType = DimmerPanType.DimmerPanTypeTemperature;
                minTemperature = range[0];
                maxTemperature = range[1];
                int index = currentTarget.getIndex();
                float diff = (float) maxTemperature - minTemperature;
                if (diff > 0) {
                    // Range 2700..6500 with index 4600 gives 1900 / 3800 = 0.5; the diff check
                    // avoids dividing by zero for a one-value range.
                    level = (index - minTemperature) / diff;
                } else {
                    level = 0.0f;
                }
            } else {
                lastPanType = DimmerPanType.DimmerPanTypeNone;
                level = currentTarget.getRange();
            }
        }
        return lastPanType;
    }

    private void adjustTemperature(float offsetY) {
        level = UiUtils.clamp(level + (offsetY / (float) dragScale));
        // Truncates to whole kelvin: range 2700..6500 at level 0.25 gives 3650.
        temperature = (int) (minTemperature + level * ((float) maxTemperature - minTemperature));
        updateTemperatureDisplay();
        handler.post(this);
    }

    private void setViewHeight(View view, int height) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
    }

    private void adjustVertical(float offsetY) {
        level = UiUtils.clamp(level + ((float)offsetY / (float) dragScale));
        updateVerticalDisplay();
        handler.post(this);
    }

    final Casa getCasa() {
        return casa;
    }

    /**
     * When no dialog is shown, only the state is cleared. Otherwise the mode becomes Hiding, so
     * the posted run() calls reset() on the handler; without a handler or dialog only the flag is
     * set, which onCreateDialog checks.
     */
    public void hide() {
        if (!showing) {
            reset();
            return;
        }

        this.panType = DimmerPanType.DimmerPanTypeHiding;
        if (dialogView != null) {
            dialogView.setOnTouchListener(null);
        }

        if (handler != null && dialog != null) {
            handler.post(this);
            dialog.cancel();
            dialog = null;
        }
    }

    public boolean isHiding() {
        return this.panType == DimmerPanType.DimmerPanTypeHiding;
    }


    @Override
    public void show(FragmentManager manager, String tag) {
        // The static flag blocks a second instance while one is shown. onDetach() clears it.
        if (DimmerView.showing) {
            return;
        }

        // The flag is set before super.show so a second call during the fragment transaction is
        // refused.
        DimmerView.showing = true;
        (new Thread(new LooperThread(this))).start();
        UiUtils.prepareFragmentManager(manager);
        super.show(manager, tag);
    }

    /**
     * In Selecting mode only a target whose containsAll fills a temperature range is accepted: the
     * mode becomes Temperature, level comes from its index, and temperature from level; range
     * 2000..6000 with index 3000 gives 0.25 and 3000 K.
     */
    void setTarget(UnitState target) {
        if (panType == DimmerPanType.DimmerPanTypeSelecting) {
            int[] range = new int[2];
            if (target == null || !target.containsAll(range)) {
                return;
            }
            currentTarget = target;
            panType = DimmerPanType.DimmerPanTypeTemperature;
            minTemperature = range[0];
            maxTemperature = range[1];
            int index = currentTarget.getIndex();
            float diff = (float) maxTemperature - minTemperature;
            if (diff > 0) {
                level = UiUtils.clamp(((float)index - minTemperature) / diff);
            } else {
                level = 0.0f;
            }
            temperature = Math.round(minTemperature + level * ((float)maxTemperature - minTemperature));
            showFallbackView();
        }

        // the dialog is not ready yet, so try again later
        if (panType == DimmerPanType.DimmerPanTypeHiding || dialogView == null || handler == null) {
            Domain domain1 = getCasa().getDomain();
            Handler domainHandler = domain1.getHandler();
            if (domainHandler != null) {
                domainHandler.post(new ItemRunnable(this, target));
            }
            return;
        }

        if (panType != DimmerPanType.DimmerPanTypeTemperature) {
            return;
        }

        updateViews();
        // Once gestureDetector exists, onTouch routes through it and no longer closes the sheet on
        // touch up.
        verticalBar.addOnLayoutChangeListener(new HeightWaitListener(this));
        gestureDetector = new GestureDetector(dialogView.getContext(), new PageGestureListener(this));
    }

    public void handleMotion(UnitState motionTarget, MotionEvent motionEvent) {
        if (motionTarget == null || motionEvent == null) {
            return;
        }

        // Because && binds tighter than ||, events are handled in Selecting mode, or when not
        // hiding and the dialog view and handler both exist; anything else is queued.
        if (panType == DimmerPanType.DimmerPanTypeSelecting || panType != DimmerPanType.DimmerPanTypeHiding && dialogView != null && handler != null) {
            // replay the events that arrived before the dialog was ready
            if (pendingEvents.size() > 0) {
                // The list is swapped before replay so recursive calls that queue events again add
                // to a fresh list, not the one being iterated.
                List<MotionEvent> oldEvents = pendingEvents;
                pendingEvents = new ArrayList<>();
                for (MotionEvent event : oldEvents) {
                    handleMotion(motionTarget, event);
                    event.recycle();
                }
            }

            // The first event only records the origin and moves nothing.
            if (Float.isNaN(lastX)) {
                lastX = startX = motionEvent.getX();
                lastY = startY = motionEvent.getY();
                touchOffsetY = touchOffsetX = 0.0f;
                touchStarted = false;
                return;
            }

            // Deltas are taken from the previous point in the dialog-corrected frame.
            float offsetX = motionEvent.getX() - touchOffsetX - lastX;
            float offsetY = motionEvent.getY() - touchOffsetY - lastY;
            lastX = motionEvent.getX() - touchOffsetX;
            lastY = motionEvent.getY() - touchOffsetY;

            if (panType == DimmerPanType.DimmerPanTypeSelecting) {
                DimmerPanType determinedPanType = determinePanType(motionTarget);
                // None means no temperature or aux range, so the gesture goes straight to Level
                // with getRange already loaded; if detectPanType picks Level, level is reloaded
                // because determinePanType may have stored a temperature or offset position.
                if (determinedPanType != DimmerPanType.DimmerPanTypeNone) {
                    panType = detectPanType(motionEvent);
                    if (panType == DimmerPanType.DimmerPanTypeLevel) {
                        level = currentTarget.getRange();
                    }
                } else {
                    panType = DimmerPanType.DimmerPanTypeLevel;
                }
            }

            // A non-switchable target moves nothing, and run() ignores the None mode.
            if (panType == DimmerPanType.DimmerPanTypeLevel && !currentTarget.isSwitchable()) {
                panType = DimmerPanType.DimmerPanTypeNone;
            }

            // While Selecting, under 10 px, nothing changes; if the views are missing, the dialog
            // is requested and this movement is dropped.
            if (panType != DimmerPanType.DimmerPanTypeSelecting && panType != DimmerPanType.DimmerPanTypeHiding && panType != DimmerPanType.DimmerPanTypeNone) {
                if (dialogView == null || handler == null) {
                    showFallbackView();
                    return;
                }

                updateViews();
                switch (panType) {
                    case DimmerPanTypeLevel:
                        adjustLevel(offsetX);
                        break;

                    case DimmerPanTypeTemperature:
                        adjustTemperature(offsetY);
                        break;

                    case DimmerPanTypeVertical:
                        adjustVertical(offsetY);
                        break;
                }
            }
        } else {
            pendingEvents.add(MotionEvent.obtain(motionEvent));
        }
    }

    /**
     * Must be called before any method that uses getCasa() or domain.
     */
    public void setCasa(Casa casa) {
        this.casa = casa;
        domain = this.casa.getDomain();
    }

    /**
     * Shows only the top label and the level bar on a fixed half-transparent white background,
     * with the level on the bar's 0..1000 scale.
     */
    public void showLabelAndLevel(String label, float level) {
        if (dialogView == null || handler == null) {
            showFallbackView();
        } else {
            levelBar.setAlpha(0.0f);
            topLabel.setAlpha(0.0f);
            bottomLabel.setAlpha(0.0f);
            verticalContainer.setAlpha(0.0f);
            tooltip.setAlpha(0.0f);
            dialogView.setAlpha(1.0f);
            topLabel.setAlpha(1.0f);
            levelBar.setAlpha(1.0f);
            int intLevel = Math.round(level * 1000);
            levelBar.setProgress(intLevel);
            topLabel.setText(label);
            gradientBackground.setColor(0x80FFFFFF);
        }
    }

    @Override
    public void onDetach() {
        // Quits the handler's looper before clearing it, and reset() runs last so change signals
        // still go out after detach.
        if (handler != null) {
            handler.getLooper().quit();
            handler = null;
        }
        DimmerView.showing = false;
        dialogView = null;
        super.onDetach();
        reset();
        CasaLog.info(this + "onDetach");
    }

    @SuppressLint("InflateParams")
    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        // When hide() ran before the dialog was built, a default dialog is returned and a
        // DialogDismissRunnable is posted instead of inflating the views.
        if (isHiding()) {
            CasaLog.info(this + " cancel immediately");
            android.app.Dialog dialog = super.onCreateDialog(savedInstanceState);
            if (handler != null) {
                handler.post(new DialogDismissRunnable(this, dialog));
            }
            return dialog;
        }
        ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        marginLayoutParams.setMargins(0, 0, 0, 0);
        dialogView = getCasa().getLayoutInflater().inflate(R.layout.dimmer_view, null, true);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(marginLayoutParams);
        dialogView.setLayoutParams(layoutParams);
        dialogView.addOnLayoutChangeListener(this);
        AlertDialog alertDialog = (new AlertDialog.Builder(casa, R.style.myHelpDialog)).create();
        dialog = alertDialog;
        alertDialog.setView(dialogView, 0, 0, 0, 0);
        alertDialog.setCancelable(true);
        alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        gradientBackground = new GradientDrawable();
        // The window background is the drawable the display methods recolour, so level,
        // temperature and split all tint the whole window.
        alertDialog.getWindow().setBackgroundDrawable(gradientBackground);
        alertDialog.setCanceledOnTouchOutside(true);
        // mutate() keeps the stroke change from reaching other views that share the label
        // drawable's state.
        dragScale = UiUtils.getResources(getCasa()).getDimensionPixelOffset(R.dimen.lamp) * 4;
        topLabel = dialogView.findViewById(R.id.dimmer_label);
        //noinspection ConstantConditions
        ((GradientDrawable)topLabel.getBackground().mutate()).setStroke(0, 0);
        bottomLabel = dialogView.findViewById(R.id.dimmer_label_bottom);
        //noinspection ConstantConditions
        ((GradientDrawable)bottomLabel.getBackground().mutate()).setStroke(0, 0);
        levelBar = dialogView.findViewById(R.id.dimmer_level);
        levelBar.setMax(1000);
        verticalContainer = dialogView.findViewById(R.id.vertical_container);
        verticalBar = dialogView.findViewById(R.id.vertical_bar);
        verticalPin = dialogView.findViewById(R.id.vertical_pin);
        ((GradientDrawable)verticalPin.getBackground()).setColor(UiUtils.getResources(getCasa()).getColor(R.color.secondaryhighlight));
        verticalCenter = dialogView.findViewById(R.id.vertical_center);
        tooltip = dialogView.findViewById(R.id.tooltip);
        // LightingColorFilter with multiply 0 and add colour paints the tooltip background a solid
        // highlight colour.
        tooltip.getBackground().setColorFilter(new LightingColorFilter(0, UiUtils.getResources(getCasa()).getColor(R.color.secondaryhighlight)));
        bottomSpace = dialogView.findViewById(R.id.dimmer_bottom_space);
        topSpace = dialogView.findViewById(R.id.dimmer_top_space);
        return alertDialog;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        view.removeOnLayoutChangeListener(this);
        Dialog shownDialog = getDialog();
        if (shownDialog != null) {
            Context context = shownDialog.getContext();
            Resources resources = context.getResources();
            View customPanel = shownDialog.findViewById(resources.getIdentifier("customPanel", "id", "android"));
            if (customPanel != null) {
                customPanel.setBackgroundColor(0);
            }
        }

        Resources resources = UiUtils.getResources(getCasa());
        DisplayMetrics dm = resources.getDisplayMetrics();
        // Widens the bar to 60% of screen width on tablets or 75% otherwise by moving each margin
        // by half the gap: 1000 px screen, phone, 650 px bar gives diff 50, so each margin shrinks
        // 50 px.
        int diff = (Math.round(dm.widthPixels * (getCasa().isTablet() ? 0.6f : 0.75f)) - levelBar.getWidth()) / 2;
        if (diff != 0) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)levelBar.getLayoutParams();
            lp.setMarginStart(lp.getMarginStart() - diff);
            lp.setMarginEnd(lp.getMarginEnd() - diff);
            levelBar.setLayoutParams(lp);
        }

        // Spacers take 30% of screen height minus 97 dp, the bottom one 17 dp less; 2000 px at
        // density 2 gives 406 and 372.
        int spaceHeight = Math.round(dm.heightPixels * 0.30f - dm.density * 97f);
        setViewHeight(bottomSpace, Math.round((float) spaceHeight - (dm.density * 17f)));
        setViewHeight(topSpace, spaceHeight);
    }

    /**
     * Events the detector consumes stop there; without a detector, touch up closes the sheet and
     * returns false.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (gestureDetector != null) {
            if (gestureDetector.onTouchEvent(event)) {
                return true;
            }
        } else {
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_POINTER_UP) {
                casa.getUi().closeSheet();
                return false;
            }
        }

        // Only while the dialog is visible are MOVE events in an active mode fed to handleMotion;
        // the first one records the offset so the drag continues from the last point.
        if (dialogView != null && dialogView.getAlpha() > 0.5) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                switch (panType) {
                    case DimmerPanTypeLevel:
                    case DimmerPanTypeTemperature:
                    case DimmerPanTypeVertical:
                        if (!touchStarted) {
                            touchStarted = true;
                            touchOffsetX = event.getX() - lastX;
                            touchOffsetY = event.getY() - lastY;
                        }

                        if (currentTarget != null) {
                            handleMotion(currentTarget, event);
                        }
                        break;
                }
            }

            return true;
        }
        return true;
    }

    /**
     * Writes the value for the current mode to the target on the handler's thread, and sets
     * pendingUpdate only after a write; Hiding clears all state instead.
     */
    @Override
    public void run() {
        switch (panType) {
            case DimmerPanTypeLevel:
                if (currentTarget != null) {
                    currentTarget.setLevel(level);
                } else {
                    return;
                }
                break;

            case DimmerPanTypeTemperature:
                if (currentTarget != null) {
                    currentTarget.setTemperature(temperature);
                } else {
                    return;
                }
                break;

            case DimmerPanTypeVertical:
                if (currentTarget != null) {
                    currentTarget.setAuxLevel(level);
                } else {
                    return;
                }
                break;

            case DimmerPanTypeHiding:
                reset();
                return;

            default:
                return;
        }

        pendingUpdate = true;
    }

    @Override
    public String toString() {
        // Used as the prefix in log messages.
        return "DimmerView: ";
    }
}
