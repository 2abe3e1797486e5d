/*
 * Lets the user create or edit one scheduled scene event, either for a single network or for every
 * network of a site. init must run before the view is set up: it stores the target and then either
 * copies the given event or builds a new one that starts at 09:00 and ends at 21:00 on all
 * weekdays. All editing works on that copy. onClick opens sub-pages (scene select, time, interval
 * picker, device), and each reports back through a listener object holding this page.
 * updateDoneButton enables Done only after a change, when the copy has targets and a time. save
 * then adds the copy to the network or networks, or writes it back onto the original and its
 * conflicts, and closes the page.
 */
package veldenia.ambi.pages;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import veldenia.ambi.model.DateType;
import veldenia.ambi.model.FirmwareProtocol;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Scene2;
import veldenia.ambi.model.SceneEvent;
import veldenia.ambi.model.SceneLight;
import veldenia.ambi.model.SceneRef;
import veldenia.ambi.model.ScheduleTime;
import veldenia.ambi.model.Site;
import veldenia.ambi.model.TimeType;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EventPage extends PopupFragment
        implements View.OnClickListener, View.OnLongClickListener, NumberPicker.OnValueChangeListener, Refreshable {

    /**
     * Event being edited, or null for a new event; it receives the edited values only in save.
     */
    private SceneEvent originalEvent;
    /**
     * Working copy that every edit goes to. It and the other package-private fields can be reached
     * from other classes of this package.
     */
    SceneEvent event;
    /**
     * Single target network; when non-null it takes precedence over deviceGroup in save,
     * resolveSceneSlot and the add-scene list.
     */
    private Network2 device;
    /**
     * Site whose networks each receive a new event; used when device is null.
     */
    private Site deviceGroup;
    private View rootView;
    /**
     * Long-pressed row; it is compared by identity with the two time rows, and otherwise its
     * SceneRef tag decides what is removed.
     */
    private View selectedView;
    /**
     * Stays false after init, so Done is disabled until an edit on this page sets it.
     */
    boolean changed;
    TextView turnsOnSubtitle;
    TextView turnsOffSubtitle;
    private LinearLayout turnsOnRow;
    private LinearLayout turnsOffRow;
    /**
     * Chooses between adding and updating in save; the copy action sets it to true so the edited
     * copy is added as a new event.
     */
    private boolean isNewEvent;
    private String title;

    private void toggleEnabled() {
        event.setEnabled(!event.isEnabled());
        changed = true;
        updateEnabledToggle();
        updateDoneButton();
    }

    private void toggleAllowOverride() {
        event.setOverridePresence(!event.isOverridePresence());
        changed = true;
        updateOverrideToggle();
        updateDoneButton();
    }

    /**
     * Done is enabled only when something changed, at least one target exists and a start or end
     * time is set; for example, a new event whose scenes were never edited stays disabled. Called
     * after each edit here and from updateNavigation.
     */
    void updateDoneButton() {
        List<SceneRef> targets = event.getTargetList();
        Boolean ok = changed &&
                targets != null && targets.size() > 0 &&
                (event.getStartTime() != null || event.getEndTime() != null || event.getStartTime() != null && event.getDuration() > 0);
        PageActionBar actionBar = getActionBarHelper();
        if (actionBar != null) {
            actionBar.setRight(UiUtils.getString(getCasa(), R.string.btn_done_android), "done", null, this, ok);
        }
    }

    // New events go to the device or to every network of the group;
    // edits are written back to the original event and its conflicting events.
    private void save() {
        if (isNewEvent) {
            if (device != null) {
                // A single-device event is added with id 0, and no group id is taken.
                device.addEvent(event, 0, true);
            } else if (deviceGroup != null) {
                int id = deviceGroup.nextGroupId();
                for (Network2 network : deviceGroup.getNetworks()) {
                    // Each network gets its own SceneEvent built for that network and filled from
                    // the working copy, rather than the working copy itself.
                    SceneEvent copiedEvent = new SceneEvent(network);
                    copiedEvent.copyFrom(event);
                    network.addEvent(copiedEvent, id, true);
                }
            }
        } else {
            // Edits go onto the object that was passed to init, so anything holding it sees the
            // new values; the working copy is then dropped.
            originalEvent.updateFrom(event);
            // Applies only when the event is edited through a site; the original may appear in its
            // own conflict list, so it is skipped there.
            if (device == null && deviceGroup != null && originalEvent.getConflicts().size() > 0) {
                for (SceneEvent conflictedEvent: originalEvent.getConflicts()) {
                    if (conflictedEvent != originalEvent) {
                        conflictedEvent.updateFrom(event);
                    }
                }
            }
        }
        // Closes the page on every path, including the copy action, which reaches here through
        // isNewEvent.
        UiUtils.closePage(getCasa(), getParentPopup(), this);
    }

    /**
     * Returns a copy of the ref that points at the scene resolved from its slot number; it is used
     * before removeTarget on a row's ref. Refs without a slot, or whose slot resolves to nothing,
     * come back unchanged.
     */
    private SceneRef resolveItem(SceneRef it) {
        if (it != null) {
            Scene2 scene = it.getScene();
            if (scene != null && scene.getSiteSceneId() > 0) {
                Scene2 scene2 = resolveSceneSlot(scene);
                if (scene2 != null) {
                    // Copies before setting the scene, so the ref stored as the row's tag is not
                    // altered.
                    it = it.copy();
                    it.setScene(scene2);
                }
            }
        }
        return it;
    }

    /**
     * Shows the time's description and clock text. With no time, only the end row (isAfterDuration
     * true) falls back to the duration, for example duration 90 passes 1 and 30 to the
     * turns-off-after string. Otherwise it shows not set.
     */
    String describeTime(ScheduleTime time, Boolean isAfterDuration) {
        if (time != null) {
            return time.describe() + " " + time.formatTime();
        } else if (event.getDuration() > 0 && isAfterDuration) {
            int duration = event.getDuration();
            return UiUtils.formatString(getCasa(), R.string.event_turnsOffAfter,
                    new Object[]{duration / 60, duration % 60});
        } else {
            return UiUtils.getString(getCasa(), R.string.event_timeNotSet);
        }
    }

    /**
     * Builds the refs shown in the scene list. Refs without a slot number pass through. For a
     * site, slotted refs are copied and pointed at a scene the site creates and merges; for a
     * single device they are left out of the display.
     */
    private List<SceneRef> resolveItems(List<SceneRef> targets) {
        List<SceneRef> scenes = new ArrayList<>();
        for (SceneRef ref : targets) {
            Scene2 scene = ref.getScene();
            int number = scene != null ? scene.getSiteSceneId() : 0;
            if (number > 0) {
                if (deviceGroup != null) {
                    ref = ref.copy();
                    ref.setScene(deviceGroup.createScene(scene));
                    deviceGroup.mergeScene(ref.getScene());
                } else {
                    continue;
                }
            }
            scenes.add(ref);
        }
        return scenes;
    }

    /**
     * Leaves the percentage blank for a device whose protocol predates the timer-multiplier
     * version; otherwise shows the level rounded, for example level 0.456 gives 46%. Site events
     * always show it.
     */
    void setPercentText(SceneRef item, TextView textView) {
        textView.setText(
                (device != null && device.getProtocolVersion() < FirmwareProtocol.ProtocolVersionWithTimerMultiplier.getValue()) ? "" :
                        String.format(Locale.US, "%d%%", Math.round(item.getLevel() * 100)));
    }

    /**
     * Sets only the end time, 21:00 on every weekday; init pairs it with a 09:00 start.
     */
    private void addDefaultTime() {
        ScheduleTime dt = new ScheduleTime(getCasa());
        dt.setDateType(DateType.DateTypeWeekdays);
        dt.setWeekdays(ScheduleTime.ALL_DAYS_MASK);
        dt.setTimeType(TimeType.TimeTypeHourMinute);
        dt.setHour(21);
        dt.setMinute(0);
        event.setEndTime(dt);
    }

    /**
     * Both update methods do nothing until createChildView has set rootView.
     */
    private void updateEnabledToggle() {
        if (rootView == null) {
            return;
        }
        ToggleButton enabledToggle = rootView.findViewById(R.id.event_enabled_toggle);
        enabledToggle.setChecked(event.isEnabled());
    }

    private void updateOverrideToggle() {
        if (rootView == null) {
            return;
        }
        ToggleButton overrideToggle = rootView.findViewById(R.id.event_page_allow_override_toggle);
        overrideToggle.setChecked(event.isOverridePresence());
    }

    // A scene with a slot number is looked up in the event's network,
    // the device or the first network of the group.
    Scene2 resolveSceneSlot(Scene2 scene) {
        if (scene != null && scene.getSiteSceneId() > 0) {
            Network2 n = event.getSite();
            if (n == null) {
                n = device;
            }
            if (n == null && deviceGroup != null) {
                List<Network2> devices = deviceGroup.getNetworks();
                if (devices != null && devices.size() > 0) {
                    n = devices.get(0);
                }
            }
            // With no network to search, the slot cannot be resolved and null is returned;
            // resolveItem then keeps the ref as it was.
            if (n == null) {
                return null;
            }
            return n.findSceneByGroup(scene.getSiteSceneId());
        }
        return scene;
    }

    /**
     * With force, rebuilds one row per displayed target that has a scene, tagged with its ref,
     * long-clickable for removal and showing an arrow icon. Without force, it only refreshes the
     * percentage text of the existing rows.
     */
    void refreshSceneList(boolean force) {
        if (rootView == null) {
            return;
        }
        ViewGroup controlledScenes = rootView.findViewById(R.id.event_page_scenes);
        if (force) {
            controlledScenes.removeAllViews();
            for (SceneRef item : resolveItems(event.getTargetList())) {
                Scene2 scene = item.getScene();
                if (scene != null) {
                    View sceneView = SceneSelectPage.createSceneItemView(getCasa(), scene, this, false, true);
                    sceneView.setTag(item);
                    sceneView.setOnLongClickListener(this);
                    // mutate() gives this row's icon its own drawable state, so changes to it do
                    // not spread to other uses of the same icon.
                    Drawable settingsIcon = UiUtils.getDrawable(getCasa(), R.drawable.icon_arrow).mutate();
                    ImageView checkbox = sceneView.findViewById(R.id.scene_list_item_checkbox);
                    checkbox.setImageDrawable(settingsIcon);
                    checkbox.setAdjustViewBounds(true);
                    checkbox.setVisibility(View.VISIBLE);
                    controlledScenes.addView(sceneView);
                }
            }
        }
        for (int i = 0; i < controlledScenes.getChildCount(); i++) {
            View sceneRow = controlledScenes.getChildAt(i);
            TextView detailText = sceneRow.findViewById(R.id.scene_list_item_detail);
            Object tag = sceneRow.getTag();
            // Rows without a SceneRef tag or without detail text are left alone.
            if (tag instanceof SceneRef && detailText != null) {
                setPercentText((SceneRef) tag, detailText);
            }
        }
    }

    /**
     * Wires the click and long-click handlers and fills every row from the working copy; it
     * returns at once if the view has not been created.
     */
    @Override
    void onSetup() {
        if (rootView == null) {
            return;
        }
        rootView.findViewById(R.id.event_page_add_scene).setOnClickListener(this);

        turnsOnRow = rootView.findViewById(R.id.event_turns_on);
        turnsOnRow.setOnClickListener(this);
        turnsOnRow.setOnLongClickListener(this);
        // The time rows' tags are not SceneRef, so onClick and onLongClick pick these rows out by
        // id instead.
        turnsOnRow.setTag(event.getStartTime());
        turnsOnSubtitle = rootView.findViewById(R.id.event_turns_on_subtitle);
        turnsOnSubtitle.setText(describeTime(event.getStartTime(), false));

        turnsOffRow = rootView.findViewById(R.id.event_turns_off);
        turnsOffRow.setOnClickListener(this);
        turnsOffRow.setOnLongClickListener(this);
        turnsOffRow.setTag(event.getEndTime());
        turnsOffSubtitle = rootView.findViewById(R.id.event_turns_off_subtitle);
        turnsOffSubtitle.setText(describeTime(event.getEndTime(), true));

        refreshSceneList(true);

        ((TextView) rootView.findViewById(R.id.fadeTime)).setText(UiUtils.formatDuration(event.getFadeTime(), (String) null));
        rootView.findViewById(R.id.fade_picker).setOnClickListener(this);
        View eventEnabled = rootView.findViewById(R.id.event_enabled);
        eventEnabled.setOnClickListener(this);
        ToggleButton enabled = rootView.findViewById(R.id.event_enabled_toggle);
        enabled.setChecked(event.isEnabled());
        enabled.setOnCheckedChangeListener(new CheckChangeListener3(this, eventEnabled));

        View allowOverrideContainer = rootView.findViewById(R.id.event_page_allow_override_container);
        // The presence-override option is shown only for a single device bound to a site; for a
        // site event device is null, so it stays hidden.
        if (device != null && device.isSiteBound()) {
            allowOverrideContainer.setVisibility(View.VISIBLE);
            View allowOverrideView = allowOverrideContainer.findViewById(R.id.event_page_allow_override);
            allowOverrideView.setOnClickListener(this);
            ToggleButton allowOverrideToggle = allowOverrideContainer.findViewById(R.id.event_page_allow_override_toggle);
            allowOverrideToggle.setChecked(event.isOverridePresence());
            allowOverrideToggle.setOnCheckedChangeListener(new CheckedChangeHandler(this, allowOverrideView));
        } else {
            allowOverrideContainer.setVisibility(View.GONE);
        }

        getCasa().getUi().setCurrentPage(this);

        // Seven slots hold two labels plus the five ids in the loop, so adding an id needs a
        // larger array.
        View[] fontViews = new View[7];
        fontViews[0] = rootView.findViewById(R.id.event_enabled_label);
        fontViews[1] = rootView.findViewById(R.id.event_page_allow_override_title);
        int i = 2;
        for (int id : new int[]{
                R.id.event_page_add_scene,
                R.id.event_on_image,
                R.id.event_off_image,
                R.id.fade_picker_icon,
                R.id.event_copy}) {
            fontViews[i++] = rootView.findViewById(id);
        }

        getCasa().getUi().tintViews(fontViews, true);

        View copy = rootView.findViewById(R.id.event_copy);
        // The copy row is shown only when editing an existing event, and only then gets a click
        // handler.
        MorePage.setRowVisibility(copy, !isNewEvent, 1);
        if (!isNewEvent) {
            copy.setOnClickListener(this);
        }
    }

    /**
     * Must run before onSetup, which reads the working copy. With no original, it builds a new
     * event for device (null for a site) with a 09:00 start and a 21:00 end on all weekdays.
     */
    public void init(Network2 device, Site deviceGroup, String title, SceneEvent originalEvent) {
        this.title = title;
        this.device = device;
        this.deviceGroup = deviceGroup;

        boolean isNewEvent = false;
        if (originalEvent != null) {
            // Edits go to a copy, so Cancel leaves the original untouched.
            event = originalEvent.copy();
            this.originalEvent = originalEvent;
        } else {
            isNewEvent = true;
            // For a site, device is null here; save later builds a separate copy for each network.
            event = new SceneEvent(this.device);
            ScheduleTime dt = new ScheduleTime(getCasa());
            dt.setDateType(DateType.DateTypeWeekdays);
            dt.setWeekdays(ScheduleTime.ALL_DAYS_MASK);
            dt.setTimeType(TimeType.TimeTypeHourMinute);
            dt.setHour(9);
            dt.setMinute(0);
            event.setStartTime(dt);
            addDefaultTime();
        }
        this.isNewEvent = isNewEvent;
    }

    /**
     * Wraps the inflated layout in a viewport-filling ScrollView and keeps the scroll view as
     * rootView, so every findViewById lookup searches through it.
     */
    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(getCasa());
        scrollView.setBackgroundColor(UiUtils.getResources(getCasa()).getColor(R.color.lightbackground));

        View view = inflater.inflate(R.layout.event_page, container, false);
        scrollView.addView(view);
        scrollView.setFillViewport(true);
        rootView = scrollView;
        return scrollView;
    }

    @Override
    public void clearSelection() {
        if (selectedView != null) {
            selectedView.setSelected(false);
            selectedView = null;
        }
    }

    /**
     * Stops when the superclass declines. Otherwise it sets the title, clears the bar and adds
     * Cancel, then re-evaluates Done.
     */
    @Override
    public boolean updateNavigation(boolean isFront) {
        if (!super.updateNavigation(isFront)) {
            return false;
        }
        PageActionBar actionBar = getActionBarHelper();
        if (actionBar != null) {
            actionBar.setTitleText(title);

            actionBar.clearAll(false);
            actionBar.setLeft(UiUtils.getString(getCasa(), R.string.btn_cancel), "cancel", null, this, true);
        }
        updateDoneButton();
        return true;
    }

    /**
     * Checks in this order: Cancel and Done by tag, the menu's remove action by id, then each row
     * by id, and finally scene rows by their SceneRef tag.
     */
    @SuppressLint("ResourceType")
    @Override
    public void onClick(View v) {
        CasaLog.info(this + "onClick " + v);
        if (v.getTag() == "cancel") {
            UiUtils.closePage(getCasa(), getParentPopup(), this);
            return;
        } else if (v.getTag() == "done") {
            save();
            return;
        } else if (v.getId() == R.string.btn_remove) {
            if (selectedView != null) {
                if (selectedView == turnsOnRow) {
                    event.setStartTime((ScheduleTime) null);
                    turnsOnSubtitle.setText(UiUtils.getString(getCasa(), R.string.event_timeNotSet));
                    changed = true;
                    updateDoneButton();
                    return;
                } else if (selectedView == turnsOffRow) {
                    // Clearing the end also zeroes the duration; otherwise describeTime would
                    // still show the turns-off-after text, and the end row would reopen as an
                    // offset.
                    event.setEndTime((ScheduleTime) null);
                    event.setDuration(0);
                    turnsOffSubtitle.setText(UiUtils.getString(getCasa(), R.string.event_timeNotSet));
                    changed = true;
                    updateDoneButton();
                    return;
                } else if (selectedView.getTag() instanceof SceneRef) {
                    SceneRef selectedItem = (SceneRef) selectedView.getTag();
                    // The row's ref is resolved first, because a slotted scene is stored against
                    // its resolved scene.
                    event.removeTarget(resolveItem(selectedItem));
                    refreshSceneList(true);
                    changed = true;
                    updateDoneButton();
                    return;
                }
            }
        }
        if (v.getId() == R.id.event_page_add_scene) {
            SceneSelectPage pc = (SceneSelectPage) getCasa().getUi().showPage("SceneSelectPage", SceneSelectPage.class, true, true, getParentPopup(), null, null);
            // Offers the device's scenes, else the site's, else an empty list when neither is set.
            List scenes;
            if (device != null) {
                scenes = device.getScenes(true);
            } else if (deviceGroup != null) {
                scenes = deviceGroup.getScenes(true);
            } else {
                scenes = new ArrayList<>();
            }
            pc.setData(scenes, null, SceneSelectMode.SceneSelectModeSingle, false, false, new AddSceneListener(this));
        } else if (v.getId() == R.id.event_turns_on) {
            TimePage tp = (TimePage) getCasa().getUi().showPage("TimePage", TimePage.class, true, true, getParentPopup(), null, null);
            tp.setup(
                    event.getStartTime(),
                    UiUtils.getString(getCasa(), R.string.event_turnsOnAt),
                    new SceneChangeListener(this),
                    TimeSelectionMode.TimeSelectionAfterNotAllowed);
        } else if (v.getId() == R.id.event_turns_off) {
            ScheduleTime dt = event.getEndTime();
            // With no end time but a duration and a start, the end opens as an after offset of
            // that duration; for example, duration 30 opens the picker at offset 30.
            if (dt == null && event.getDuration() > 0 && event.getStartTime() != null) {
                dt = new ScheduleTime(getCasa());
                dt.setOffset(event.getDuration());
                dt.setDateType(DateType.DateTypeAfter);
            }
            TimePage tp = (TimePage) getCasa().getUi().showPage("TimePage", TimePage.class, true, true, getParentPopup(), null, null);
            tp.setup(
                    dt,
                    UiUtils.getString(getCasa(), R.string.event_turnsOffAt),
                    new EndTimeListener(this),
                    event.getStartTime() != null ? TimeSelectionMode.TimeSelectionAfterAllowed : TimeSelectionMode.TimeSelectionAfterNotAllowed);
        } else if (v.getId() == R.id.fade_picker) {
            IntervalPickerPage.IntervalType intervalType = IntervalPickerPage.IntervalType.IntervalTypeMinuteSecond;
            IntervalPickerPage ipp = (IntervalPickerPage) getCasa().getUi().showPage("IntervalPickerPage", IntervalPickerPage.class, true, true, getParentPopup(), null, null);
            // The fade can be picked from 1 up to 3599 + 60 = 3659 in minute-second form, starting
            // at the current fade time.
            ipp.configure(
                    intervalType,
                    UiUtils.getString(getCasa(), R.string.time_fadeInOutDuration),
                    1,
                    3599 + 60,
                    event.getFadeTime(),
                    false,
                    null,
                    new ProgressCallback(this));
        } else if (v.getId() == R.id.event_enabled) {
            toggleEnabled();
        } else if (v.getId() == R.id.event_page_allow_override) {
            toggleAllowOverride();
        } else if (v.getTag() instanceof SceneRef) {
            // When showNetworkUpgrade returns true for the timer-multiplier protocol version,
            // level editing stops here.
            if (getCasa().getUi().showNetworkUpgrade(device, this, v, FirmwareProtocol.ProtocolVersionWithTimerMultiplier.getValue())) {
                return;
            }
            SceneRef target = (SceneRef) v.getTag();
            // The level from before the edit is handed to the result listener along with the ref
            // and its row.
            float oldLevel = target.getLevel();
            SceneLight sceneLight = new SceneLight(target);
            getCasa().getUi().openDevice(sceneLight, false, new EventItemResultListener(this, oldLevel, target, v));
        } else if (v.getId() == R.id.event_copy) {
            // Copy adds the edited working copy as a new event and closes the page; the original
            // keeps its values.
            isNewEvent = true;
            save();
        }
    }

    /**
     * Only the time rows and the scene rows can be selected; for any other view it returns false,
     * so the long press is not consumed.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.event_turns_off ||
                v.getId() == R.id.event_turns_on ||
                v.getTag() instanceof SceneRef) {
            // Remembered for the remove action. clearSelection() deselects it.
            selectedView = v;
            selectedView.setSelected(true);
            ActionMenuFragment menu = ActionMenuFragment.newInstance(getCasa());
            // The remove choice comes back to this page's onClick.
            menu.addItem(R.string.btn_remove, this);
            menu.showMenu(this, "Time", v);
            return true;
        }
        return false;
    }

    /**
     * Any picker change only marks the event as changed; the picked value is not read here.
     */
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        changed = true;
        updateDoneButton();
    }

    /**
     * Builds and shows the help sheet. The presence line is added under the same condition that
     * shows the override row in onSetup.
     */
    @Override
    public void refresh() {
        HelpFragment hf = HelpFragment.newInstance(getCasa(), getParentPopup());
        hf.addTextItem(R.string.btn_cancel, R.string.help_event_cancel);
        hf.addTextItem(R.string.btn_done_android, R.string.help_event_done);
        hf.addIconItem(R.drawable.icon_toggle_switch, R.string.help_event_enable, UiUtils.ICON_TINT);
        hf.addIconItem(R.drawable.icon_scene, R.string.help_event_controlled_scenes, UiUtils.ICON_TINT);
        hf.addIconItem(R.drawable.icon_arrow_left, R.string.help_event_turns_on, UiUtils.ICON_TINT);
        hf.addIconItem(R.drawable.icon_arrow_right, R.string.help_event_turns_off, UiUtils.ICON_TINT);
        hf.addIconItem(R.drawable.icon_hold, R.string.help_event_time_remove_android, UiUtils.ICON_TINT);
        hf.addIconItem(R.drawable.icon_timer, R.string.help_event_fadetime, UiUtils.ICON_TINT);
        if (device != null && device.isSiteBound()) {
            hf.addIconItem(R.drawable.icon_presence, R.string.help_event_overridePresence, UiUtils.ICON_TINT);
        }
        hf.show(getCasa().getSupportFragmentManager(), "EventPageHelp");
    }
}
