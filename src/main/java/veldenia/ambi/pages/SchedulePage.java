/*
 * Shows the scheduled events of the selected network or site as rows inside a ScrollView popup
 * page, and lets managers add, delete, open and drag-reorder them. createChildView builds the root
 * view once, choosing an empty-state layout or a list layout from the event count. onSetup fills
 * the rows and removes the page from navigation when the count crosses between empty and
 * non-empty, so the other layout gets built. The cached events list, eventCount, rootView and
 * scrollIndex are shared by these methods and reset together when the view is destroyed or the
 * page leaves navigation. Role checks go through callbacks: a network may answer later through
 * requireRole, while a site is answered at once from canEditSite.
 */
package veldenia.ambi.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.model.AccessRole;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.SceneEvent;
import veldenia.ambi.model.Site;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

/**
 * Lists the scheduled events of either the active network or the active site.
 * Edit mode adds, deletes and reorders rows, and those changes are written back on Done.
 */
public class SchedulePage extends PopupFragment implements View.OnClickListener, View.OnLongClickListener, Refreshable, View.OnTouchListener {
    /**
     * ScrollView built by createChildView and returned again until cleared; onSetup treats any
     * other getView() result as stale and drops the page.
     */
    View rootView;
    LinearLayout eventContainer;
    Network2 network;
    Site site;
    /**
     * Cleared by saveChanges and by the back button; it chooses the toolbar buttons, shows or
     * hides move handles, picks help items, and decides whether a site delete only edits the local
     * list.
     */
    boolean editing;
    /**
     * Cached rows: the network's unset events or the site's schedules; null means loadEvents must
     * fetch again.
     */
    List<SceneEvent> events;
    /**
     * Row highlighted by a long click; the delete menu item acts on its tagged event.
     */
    private View selectedView;
    private String title;
    /**
     * Number of events the current layout was built for; -1 means unknown and makes
     * createChildView load events before choosing a layout.
     */
    private int eventCount = -1;
    /**
     * Row index to scroll to after the next setup, or -1 for none.
     */
    int scrollIndex = -1;
    /**
     * Set when removal was asked for while another page was on top; updateNavigation then passes
     * clear as true.
     */
    private boolean pendingRefresh;
    /**
     * Null on the empty layout, which also disables dragging in onTouch.
     */
    private DragReorderHandler dragListener;

    /**
     * The site is checked before the network, so a site's role wins when both are set.
     */
    private boolean canEdit() {
        if (this.site != null) {
            return this.site.getRole().includes(AccessRole.RoleManager);
        }
        if (this.network != null) {
            return this.network.isManager();
        }
        return false;
    }

    private boolean canEditSite() {
        if (this.site == null || !this.site.getRole().includes(AccessRole.RoleManager)) {
            return false;
        }
        return true;
    }

    final void loadEvents() {
        // The list is cached until onDestroyView, onHide or removeFromNavigation sets it to
        // null. A network takes precedence over a site here, while canEdit checks the site first.
        if (this.events == null) {
            this.network = getCasa().getDomain().getSelectedNetwork();
            this.site = getCasa().getDomain().getSelectedProfile();
            this.events = this.network != null ? this.network.getUnsetEvents() : this.site != null ? this.site.getSchedules() : new ArrayList<>();
            // A scroll target survives only if it points at the last event; with 5 events, index 4
            // is kept and index 2 becomes -1.
            if (this.scrollIndex != -1 && this.scrollIndex != this.events.size() - 1) {
                this.scrollIndex = -1;
            }
        }
    }

    /**
     * Writes the edited list back, then leaves edit mode even when nothing was loaded.
     */
    private void saveChanges() {
        if (this.events != null) {
            if (this.network != null) {
                List<SceneEvent> eventList = new ArrayList<>();
                for (SceneEvent event : this.network.getEventList()) {
                    // Events with a positive site id are kept in front, and the edited network
                    // events are appended after them in their current order.
                    if (event.getSiteId(true) > 0) {
                        eventList.add(event);
                    }
                }
                eventList.addAll(this.events);
                this.network.setEvents(eventList);
            } else if (this.site != null) {
                // For each network of the site, the new list starts with its unset events, then
                // adds that network's copy of each edited event in edited order; events it has no
                // copy of are logged and left out.
                for (Network2 network : this.site.getNetworks()) {
                    List<SceneEvent> eventList2 = new ArrayList<>(network.getUnsetEvents());
                    for (SceneEvent sceneEvent : this.events) {
                        SceneEvent siteEvent = network.findEventBySiteId(sceneEvent.getSiteId(false));
                        if (siteEvent != null) {
                            eventList2.add(siteEvent);
                        } else {
                            CasaLog.error(this + " onDone siteEvent=" + sceneEvent, null);
                        }
                    }
                    network.setEvents(eventList2);
                }
            }
        }
        this.editing = false;
        updateToolbar();
    }

    private View createEventView(SceneEvent event) {
        // Inflated without a parent; onSetup adds it to the container.
        View eventItem = getCasa().getLayoutInflater().inflate(R.layout.event_item, null);
        getCasa().getUi().tintView(((LinearLayout) eventItem.findViewById(R.id.event_item)).getChildAt(0), true);
        ((TextView) eventItem.findViewById(R.id.event_item_title)).setText(event.describe());
        TextView subtitle = (TextView) eventItem.findViewById(R.id.event_item_subtitle);
        StringBuilder sb = new StringBuilder();
        // Start shows its description and time, or ∅ when missing.
        sb.append(event.getStartTime() != null ? event.getStartTime().describe() + " " + event.getStartTime().formatTime() : "∅");
        if (event.getEndTime() != null) {
            sb.append(" ➔ ");
            String timeString = event.getEndTime().describe();
            // Same-day end shows only its time, as in start ➔ end time; a different description
            // goes on a new line; with no start, the end description is written in full.
            if (event.getStartTime() == null || event.getStartTime().describe().equals(timeString)) {
                if (event.getStartTime() == null) {
                    sb.append(timeString);
                    sb.append(" ");
                }
            } else {
                sb.append("\n");
                sb.append(timeString);
                sb.append(" ");
            }
            sb.append(event.getEndTime().formatTime());
        } else {
            // With no end, a duration of 90 prints [1:30] (90/60 = 1, 90%60 = 30); zero or less
            // prints ➔ ∅. Locale.US keeps the digits ASCII.
            sb.append(event.getDuration() > 0 ? String.format(Locale.US, " [%d:%02d]", Integer.valueOf(event.getDuration() / 60), Integer.valueOf(event.getDuration() % 60)) : " ➔ ∅");
        }
        subtitle.setText(sb.toString());
        // The event tag is how clicks, long clicks, touches and updateMoveHandles recognise event
        // rows.
        eventItem.setTag(event);
        // Non-managers get rows with no listeners, so they cannot open, delete or drag events.
        if (canEdit()) {
            eventItem.setOnClickListener(this);
            eventItem.setOnLongClickListener(this);
            eventItem.setOnDragListener(this.dragListener);
            eventItem.findViewById(R.id.event_move).setOnTouchListener(this);
        }
        // Disabled events are drawn at half opacity.
        if (!event.isEnabled()) {
            LinearLayout eventLayout = (LinearLayout) eventItem.findViewById(R.id.event_item);
            eventLayout.getChildAt(0).setAlpha(0.5f);
            eventLayout.getChildAt(1).setAlpha(0.5f);
        }
        return eventItem;
    }

    private void enterEditMode() {
        // For a network, the role check may answer later through the callback. For a site, the
        // answer is given at once.
        ReadyCallback callback = new ReadyCallback(this);
        if (this.network != null) {
            this.network.requireRole(AccessRole.RoleManager, callback);
        } else {
            callback.onResult(canEditSite());
        }
    }

    /**
     * The refresh button starts the gateway manager of the network, or of every network belonging
     * to the site.
     */
    private void syncEvents() {
        if (this.site != null) {
            for (Network2 network : this.site.getNetworks()) {
                network.getGatewayManager().onStart();
            }
        } else if (this.network != null) {
            this.network.getGatewayManager().onStart();
        }
    }

    /**
     * Rebuilds the action bar from scratch on each call, then syncs the row handles with the
     * editing flag.
     */
    final void updateToolbar() {
        String string;
        Boolean bool;
        PageActionBar actionBar = getActionBarHelper();
        if (actionBar != null) {
            actionBar.setTitleText(this.title);
            actionBar.clearAll(false);
            if (this.editing) {
                actionBar.setLeftIcon("", "add", UiUtils.getIcon(getCasa(), R.drawable.icon_add), this, true);
                actionBar.setLeftSecondIcon("", "refresh", UiUtils.getIcon(getCasa(), R.drawable.icon_sync), this, true);
                string = UiUtils.getString(getCasa(), R.string.btn_done_android);
                bool = true;
                actionBar.setRight(string, "done", null, this, bool);
            } else {
                actionBar.setLeft(UiUtils.getString(getCasa(), R.string.btn_back), "back", UiUtils.getIcon(getCasa(), R.drawable.icon_back), this, true);
                if (canEdit()) {
                    string = UiUtils.getString(getCasa(), R.string.btn_edit_android);
                    bool = true;
                    actionBar.setRight(string, "edit", null, this, bool);
                }
            }
        }
        updateMoveHandles();
    }

    private void updateMoveHandles() {
        if (this.eventContainer != null) {
            int childCount = this.eventContainer.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View view = this.eventContainer.getChildAt(i);
                if (view.getTag() instanceof SceneEvent) {
                    // 0 and 8 are View.VISIBLE and View.GONE.
                    view.findViewById(R.id.event_move).setVisibility(this.editing ? 0 : 8);
                }
            }
        }
    }

    /**
     * The argument is matched against the event id for a network and the site id for a site. Only
     * the first matching row is removed.
     */
    void removeEventRow(int eventId) {
        if (this.eventContainer != null) {
            View toRemove = null;
            int i = 0;
            while (true) {
                if (i >= this.eventContainer.getChildCount()) {
                    break;
                }
                View child = this.eventContainer.getChildAt(i);
                if (child.getTag() instanceof SceneEvent) {
                    SceneEvent event = (SceneEvent) child.getTag();
                    if ((this.network != null && event.getId() == eventId) || (this.site != null && event.getSiteId(false) == eventId)) {
                        toRemove = child;
                        break;
                    }
                }
                i++;
            }
            if (toRemove != null) {
                this.eventContainer.removeView(toRemove);
                // Once the last row is gone outside edit mode, the page is removed so the empty
                // layout can be built.
                if (this.eventContainer.getChildCount() == 0 && !this.editing) {
                    removeFromNavigation();
                }
            }
        }
    }

    @Override
    void onSetup() {
        // A setup run satisfies any deferred refresh.
        this.pendingRefresh = false;
        View view = getView();
        if (view != null) {
            // A different view means the page was rebuilt elsewhere; this instance's state no
            // longer matches it.
            if (view != this.rootView) {
                removeFromNavigation();
                return;
            }
            loadEvents();
            int newEventCount = this.events.size();
            int oldEventCount = this.eventCount;
            this.eventCount = newEventCount;
            // Switching between an empty and a non-empty schedule needs a different layout
            if (oldEventCount != newEventCount && Math.min(oldEventCount, newEventCount) <= 0) {
                // Old 3 and new 0 give min 0, so the page is rebuilt; old 3 and new 2 give min 2,
                // so rows are just refilled.
                this.eventCount = -1;
                removeFromNavigation();
                return;
            } else if (this.events != null && this.events.size() > 0) {
                this.dragListener = new EventMoveAdapter(this);
                this.eventContainer = (LinearLayout) view.findViewById(R.id.schedule_event_container);
                // Old rows are removed first so repeated setups do not duplicate them.
                this.eventContainer.removeAllViews();
                for (SceneEvent event : this.events) {
                    this.eventContainer.addView(createEventView(event));
                }
            } else {
                this.dragListener = null;
                UiUtils.tintImage(getCasa(), (ImageView) view.findViewById(R.id.empty_schedule_image), true);
                TextView emptyText = (TextView) view.findViewById(R.id.empty_schedule_button);
                // Vendor setting picks between the dark and normal highlight color.
                emptyText.setTextColor(UiUtils.getResources(getCasa()).getColor(getCasa().getUi().isLegacyVendor() ? R.color.highlightColorDark : R.color.highlightColor));
                if (canEdit()) {
                    emptyText.setOnClickListener(this);
                    emptyText.setVisibility(View.VISIBLE);
                } else {
                    emptyText.setVisibility(View.GONE);
                }
            }
            getCasa().getUi().setCurrentPage(this);
            // Registers this page for domain events; onDestroyView cancels the registration.
            getCasa().getDomain().dispatchEvent(this);
            if (this.scrollIndex != -1) {
                int index = this.scrollIndex;
                // Cleared before posting so the scroll runs only once; the 100 ms delay lets the
                // rows lay out first.
                this.scrollIndex = -1;
                getCasa().getDomain().getHandler().postDelayed(new ScrollToPositionRunnable2(this, index), 100);
            }
        }
    }

    @Override
    public void removeFromNavigation() {
        // Only the top page resets its state and leaves; otherwise the refresh is deferred through
        // pendingRefresh.
        if (isTopOfStack()) {
            this.rootView = null;
            this.eventCount = -1;
            this.events = null;
            this.scrollIndex = -1;
            CasaLog.info(this + " createViews");
            super.removeFromNavigation();
            return;
        }
        this.pendingRefresh = true;
    }

    public void setTitle(String newTitle) {
        this.title = newTitle;
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CasaLog.info(this + " onCreateView");
        this.pendingRefresh = false;
        // Count is loaded only when unknown, so a cached count keeps the layout it was built for.
        if (this.eventCount == -1) {
            loadEvents();
            this.eventCount = this.events.size();
        }
        if (this.rootView == null) {
            ScrollView hostView = new ScrollView(getCasa());
            hostView.setBackgroundColor(UiUtils.getResources(getCasa()).getColor(R.color.lightbackground));
            // Zero events choose the empty-state layout; any other count chooses the list layout.
            hostView.addView(inflater.inflate(this.eventCount == 0 ? R.layout.empty_schedule : R.layout.schedule_page, container, false));
            hostView.setFillViewport(true);
            this.rootView = hostView;
        }
        return this.rootView;
    }

    @Override
    public void onNetworkChanged(Network2 network) {
        // Reacts only to the shown network or a network of the shown site.
        if ((this.network != null && this.network == network) || (this.site != null && this.site.getNetworks().contains(network))) {
            FragmentManager manager = getManager();
            // On the activity's own fragment manager one back-stack entry is kept; on a child
            // manager all are popped.
            int minFragmentScopes = manager == getCasa().getSupportFragmentManager() ? 1 : 0;
            while (manager.getBackStackEntryCount() > minFragmentScopes) {
                UiUtils.popFragment(getCasa(), getParentPopup(), this);
            }
            removeFromNavigation();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getCasa().getDomain().cancelEvent(this);
        this.rootView = null;
        // Dropping the cache makes the next createChildView reload events and choose the layout
        // again.
        this.events = null;
        this.eventCount = -1;
        this.scrollIndex = -1;
    }

    @Override
    public void clearSelection() {
        if (this.selectedView != null) {
            this.selectedView.setSelected(false);
            this.selectedView = null;
        }
    }

    @Override
    public boolean updateNavigation(boolean clear) {
        // A deferred refresh forces a clearing navigation update.
        if (!super.updateNavigation(clear || this.pendingRefresh)) {
            return false;
        }
        updateToolbar();
        return true;
    }

    @Override
    public void onHide() {
        super.onHide();
        // Forces a fresh load the next time the page is set up.
        this.events = null;
    }

    @Override
    public void onClick(View view) {
        CasaLog.info(this + " onClick " + view);
        // Tags are compared by reference with string literals; updateToolbar hands the action bar
        // these same literals.
        if (view.getTag() == "back") {
            UiUtils.popFragment(getCasa(), getParentPopup(), this);
            this.editing = false;
            return;
        } else if (view.getTag() == "edit") {
            enterEditMode();
            return;
        } else if (view.getTag() == "done") {
            saveChanges();
            return;
        } else if (view.getTag() == "refresh") {
            syncEvents();
            return;
        } else if ((view.getTag() == "add" || view.getId() == R.id.empty_schedule_button) && (this.network != null || this.site != null)) {
            EventPageOpener callback = new EventPageOpener(this);
            if (this.network != null) {
                // Demo networks open the event page without a role check.
                if (!this.network.isDemo()) {
                    this.network.requireRole(AccessRole.RoleManager, callback);
                } else {
                    callback.onResult(true);
                }
            } else {
                callback.onResult(canEditSite());
            }
        }
        // The menu item id is the string resource id passed to addItem in onLongClick.
        if (view.getId() == R.string.btn_delete && this.selectedView != null && ((this.network != null || this.site != null) && (this.selectedView.getTag() instanceof SceneEvent))) {
            if (this.events != null) {
                SceneEvent event = (SceneEvent) this.selectedView.getTag();
                if (this.network != null) {
                    // Network deletes go through the role callback with the event id and event.
                    this.network.requireRole(AccessRole.RoleManager, new RemoveUnitCallback(this, event.getId(), event));
                } else if (canEditSite()) {
                    int siteId = event.getSiteId(false);
                    removeEventRow(siteId);
                    // In edit mode only the local list changes and is written on Done; otherwise
                    // each network drops its copy now and the list is reloaded from the site.
                    if (this.editing) {
                        this.events.remove(event);
                    } else {
                        for (Network2 network : this.site.getNetworks()) {
                            network.removeEvent(network.findEventBySiteId(siteId), true);
                        }
                        this.events = this.site.getSchedules();
                        if (this.events.size() == 0) {
                            removeFromNavigation();
                        }
                    }
                }
            }
        }
        // A tap on a row passes the event id and row view to the callback after the role check.
        if ((view.getTag() instanceof SceneEvent) && (this.network != null || this.site != null)) {
            int eventId = ((SceneEvent) view.getTag()).getId();
            EventLauncher callback2 = new EventLauncher(this, eventId, view);
            if (this.network != null) {
                this.network.requireRole(AccessRole.RoleManager, callback2);
            } else {
                callback2.onResult(canEditSite());
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        CasaLog.info(this + "onLongClick " + view);
        if (!(view.getTag() instanceof SceneEvent)) {
            return false;
        }
        // Stays selected until clearSelection runs.
        this.selectedView = view;
        view.setSelected(true);
        ActionMenuFragment menus = ActionMenuFragment.newInstance(getCasa());
        menus.addItem(R.string.btn_delete, this);
        menus.showMenu(this, "Event", view);
        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Dragging needs edit mode, manager rights and a drag
        // adapter, which exists only when events are listed.
        if (view.getId() == R.id.event_move && motionEvent.getAction() == MotionEvent.ACTION_DOWN && this.editing && (((this.network != null && this.network.isManager()) || canEditSite()) && this.dragListener != null)) {
            // Walk up from the drag handle to the event row
            View parent = view;
            // Climbs to the nearest ancestor tagged with an event; createEventView tags each row's
            // root.
            while (!(parent.getTag() instanceof SceneEvent)) {
                parent = (View) parent.getParent();
            }
            this.dragListener.startDrag(parent);
        }
        // False lets the touch continue to other handlers.
        return false;
    }

    @Override
    public void refresh() {
        // Help items depend on edit mode and rights: editing lists add, sync, done and reorder;
        // managers also get edit and remove hints.
        HelpFragment helpDialog = HelpFragment.newInstance(getCasa(), getParentPopup());
        if (this.editing) {
            helpDialog.addIconItem(R.drawable.icon_plus, R.string.help_schedule_add, UiUtils.ICON_COLOR);
            helpDialog.addIconItem(R.drawable.icon_sync, R.string.help_schedule_activate, UiUtils.ICON_COLOR);
            helpDialog.addTextItem(R.string.btn_done_android, R.string.help_schedule_done);
        } else if (canEdit()) {
            helpDialog.addTextItem(R.string.btn_edit_android, R.string.help_schedule_edit);
        }
        helpDialog.addIconItem(R.drawable.icon_info, R.string.help_schedule_info1, UiUtils.ICON_COLOR);
        helpDialog.addIconItem(R.drawable.icon_info, R.string.help_schedule_info2, UiUtils.ICON_COLOR);
        helpDialog.addIconItem(R.drawable.icon_clock, R.string.help_schedule_timesync, UiUtils.ICON_COLOR);
        helpDialog.addIconItem(R.drawable.icon_marker, R.string.help_schedule_location, UiUtils.ICON_COLOR);
        if (canEdit()) {
            helpDialog.addIconItem(R.drawable.icon_hold, R.string.help_schedule_remove_android, UiUtils.ICON_COLOR);
        }
        if (this.editing) {
            helpDialog.addIconItem(R.drawable.icon_vertical_drag, R.string.help_schedule_order, UiUtils.ICON_COLOR);
        }
        helpDialog.show(getCasa().fragmentManager(), "SchedulePageHelp");
    }
}
