/*
 * Builds a menu of rows (schedules, switches, sensors, setup, privileges, nearby devices,
 * networks, sites, account, settings, about) scoped to a network or site target given through
 * setTarget. createChildView inflates the list and, on tablets, places it in the left pane of a
 * split layout; onSetup then wires each row's listeners, decides which rows show from the target
 * and the user's role, and captures the count badges. Every domain event callback, navigation
 * update and editor action shown here ends in refreshCounts, which repaints the badges while the
 * page is on screen. onClick opens the page for a row, as a child of this page on tablets or full
 * screen on phones. The selected row's id is kept in a static field so a newly created page can
 * restore it.
 */
package veldenia.ambi.pages;

import android.content.res.Configuration;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import veldenia.ambi.connection.GatewayInfo;
import veldenia.ambi.model.AccessRole;
import veldenia.ambi.model.DeviceVariants;
import veldenia.ambi.model.Domain;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Unit;
import veldenia.ambi.model.UserAccount;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

public class MorePage extends PopupFragment implements View.OnClickListener, Refreshable, TextView.OnEditorActionListener {
    /**
     * Id of the row last selected on a tablet; static, so createChildView on a fresh instance
     * looks it up again. Stays -1 until a row is chosen.
     */
    static int lastFocusId = -1;
    /**
     * Looked up in createChildView to fill secondaryFocusView, in the same way as lastFocusId.
     */
    static int secondaryFocusId = -1;
    /**
     * Target site, network and domain, all written together by setTarget; domain comes from the
     * site when there is one, otherwise from the network.
     */
    private veldenia.ambi.model.Site site;
    veldenia.ambi.model.Network2 network;
    private Domain domain;
    /**
     * Row remembered as selected; first found by id in createChildView, then replaced in onSetup
     * by the row with the same id, and updated by onClick on tablets.
     */
    View focusView;
    View secondaryFocusView;
    /**
     * Count badges captured in onSetup; any of them is null when its row has no TextView badge,
     * which setCountText tolerates.
     */
    private TextView sitesCount;
    private TextView networksCount;
    private TextView devicesCount;
    private TextView schedulesCount;
    private TextView wallswitchesCount;
    private TextView sensorsCount;

    /**
     * Returns the row's badge only when the id resolves to a TextView, tinting its background when
     * a filter is given (the devices badge gets none); a null row or a non-TextView yields null.
     */
    private TextView findTintedTextView(View row, int countViewId, LightingColorFilter colorFilter) {
        TextView countView;
        if (row != null) {
            View view = row.findViewById(countViewId);
            if (view instanceof TextView) {
                TextView countView2 = (TextView) view;
                if (colorFilter != null) {
                    countView2.getBackground().setColorFilter(colorFilter);
                }
                countView = countView2;
                return countView;
            }
        }
        countView = null;
        return countView;
    }

    // Shows or hides a row together with the view before it and the given number of views after it.
    public static void setRowVisibility(View row, boolean visible, int numSpacers) {
        int visibility;
        // Precondition: the row has a ViewGroup parent and is not its first child, because the
        // view at index - 1 is toggled along with it.
        ViewGroup parent = (ViewGroup) row.getParent();
        int index = parent.indexOfChild(row);
        View spacer = parent.getChildAt(index - 1);
        if (visible) {
            // 0 and 8 are View.VISIBLE and View.GONE, so hidden rows and their neighbours take no
            // space in the layout.
            visibility = 0;
        } else {
            visibility = 8;
        }
        if (numSpacers > 0) {
            // Trailing views are reached by offset from the row: with the row at index 5 and
            // numSpacers 2, indexes 6 and 7 change together with 4 and 5.
            for (int i = 1; i <= numSpacers; i++) {
                parent.getChildAt(parent.indexOfChild(row) + i).setVisibility(visibility);
            }
        }
        row.setVisibility(visibility);
        spacer.setVisibility(visibility);
    }

    /**
     * A count of zero or less hides the badge instead of showing 0; for example 3 schedules shows
     * "3" and none removes the badge.
     */
    private void setCountText(TextView countView, int count) {
        if (countView != null) {
            if (count > 0) {
                countView.setVisibility(View.VISIBLE);
                countView.setText(String.valueOf(count));
            } else {
                countView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates only when isVisible() holds and the page is on screen: always on tablets, and on phones
     * only while this is the current page. Only updateFocus decides whether the remembered row
     * takes focus again.
     */
    void refreshCounts(boolean updateFocus) {
        if (isVisible() && (getCasa().isTablet() || getCasa().getUi().getCurrentPage() == this)) {
            // Both action bars are cleared before the counts are drawn; only this page's own bar
            // gets the title, and only on tablets.
            PageActionBar actionBar2 = getCasa().getUi().getMenuPanel();
            if (actionBar2 != null) {
                actionBar2.clearAll(false);
            }
            PageActionBar actionBar3 = getActionBarHelper();
            if (actionBar3 != null) {
                actionBar3.clearAll(getCasa().isTablet());
                if (getCasa().isTablet()) {
                    actionBar3.setTitle(R.string.tab_more_title);
                }
            }
            // Nearby devices count as 0, which hides the badge, when there is no Bluetooth
            // connector or it is in the background.
            setCountText(this.devicesCount, (getCasa().getBluetoothConnector() == null || getCasa().getBluetoothConnector().isInBackground()) ? 0 : getCasa().getBluetoothConnector().getDevices().size());
            setCountText(this.networksCount, this.domain != null ? this.domain.getNetworks().size() : 0);
            setCountText(this.sitesCount, this.domain != null ? this.domain.getSiteProfiles().size() : 0);
            // Schedules come from the network when one is targeted, else from the site, else 0, so
            // a target holding both counts the network's schedules.
            setCountText(this.schedulesCount, this.network != null ? this.network.getSchedules().size() : this.site == null ? 0 : this.site.getSchedules().size());
            setCountText(this.wallswitchesCount, this.network != null ? this.network.getSwitches(false).size() : 0);
            setCountText(this.sensorsCount, this.network != null ? this.network.getSensors(false).size() : 0);
            // Focus is given back only on tablets, the only place where onSetup makes rows
            // focusable in touch mode, and only when the caller asks for it.
            if (getCasa().isTablet() && this.focusView != null && updateFocus) {
                this.focusView.requestFocus();
                CasaLog.info("requested focus on " + this.focusView);
            }
        }
    }

    @Override
    void onSetup() {
        // Paired with cancelEvent in onStop(). Every event callback below ends in refreshCounts.
        getCasa().getDomain().dispatchEvent(this);
        // getView returns the inner list on tablets, so every row lookup below searches only the
        // list pane.
        View contentView = getView();
        if (contentView != null) {
            CasaLog.info(this + "buildView m_focus=" + this.focusView);
            contentView.setBackgroundColor(UiUtils.getResources(getCasa()).getColor(R.color.lightbackground));
            PageActionBar actionBar = getActionBarHelper();
            if (actionBar != null) {
                actionBar.clearAll(false);
            }
            // Each row gets the click listener; the switch then sets its visibility and captures
            // its badge. App settings and about have no case and always stay visible.
            for (int id : new int[]{R.id.more_schedules, R.id.more_wallswitches, R.id.more_sensors, R.id.more_network_setup, R.id.more_site_setup, R.id.more_site_privileges, R.id.more_devices, R.id.more_networks, R.id.more_sites, R.id.more_account, R.id.more_app_settings, R.id.more_about}) {
                boolean visible = true;
                View row = contentView.findViewById(id);
                row.setOnClickListener(this);
                if (getCasa().isTablet()) {
                    row.setFocusableInTouchMode(true);
                    row.setOnFocusChangeListener(new FocusChangeListener(this));
                    // Matching by id moves focusView onto this freshly built row and writes its id
                    // back to lastFocusId.
                    if (this.focusView != null && this.focusView.getId() == id) {
                        this.focusView = row;
                        lastFocusId = row.getId();
                    }
                }
                getCasa().getUi().tintView(row, true);
                UserAccount account = null;
                switch (row.getId()) {
                    case R.id.more_account:
                        setRowVisibility(row, getCasa().getDomain().getUser() != null, 0);
                        continue;
                    case R.id.more_devices:
                        this.devicesCount = findTintedTextView(row, R.id.more_devices_count, null);
                        continue;
                    case R.id.more_networks:
                        this.networksCount = findTintedTextView(row, R.id.more_networks_count, UiUtils.badgeFilter);
                        continue;
                    case R.id.more_network_setup:
                        // Network setup shows only for a network target without a site; a site
                        // target hides it even when a network is also set.
                        if (this.network == null || this.site != null) {
                            visible = false;
                        }
                        setRowVisibility(row, visible, 0);
                        continue;
                    case R.id.more_schedules:
                        this.schedulesCount = findTintedTextView(row, R.id.more_schedules_count, UiUtils.badgeFilter);
                        // On a tablet with an empty right pane and no remembered row, the
                        // schedules row takes focus by default.
                        if (getCasa().isTablet() && getChildManager().findFragmentById(R.id.split_right) == null && this.focusView == null) {
                            CasaLog.info("start schedulepage");
                            row.requestFocus();
                        }
                        continue;
                    case R.id.more_site_privileges:
                        if (this.domain != null && this.domain.getUser() != null) {
                            account = this.domain.getUser();
                        }
                        // Shown for an admin of the target site, or for an admin of an online
                        // network that has an owner, when the domain user has a uuid.
                        setRowVisibility(row, (this.site != null && this.site.getRole().includes(AccessRole.RoleAdmin)) || (this.network != null && !this.network.isOffline() && this.network.getOwner() != null && this.network.hasRole(AccessRole.RoleAdmin) && account != null && account.getUuid() != null), 0);
                        continue;
                    case R.id.more_site_setup:
                        if (this.site == null) {
                            visible = false;
                        }
                        setRowVisibility(row, visible, 0);
                        continue;
                    case R.id.more_sites:
                        setRowVisibility(row, getCasa().getDomain().getUser() != null, 0);
                        this.sitesCount = findTintedTextView(row, R.id.more_sites_count, UiUtils.badgeFilter);
                        break;
                    case R.id.more_sensors:
                        // On one platform variant the row also hides when the network reports no
                        // sensors; elsewhere any targeted network shows it.
                        if (this.network == null || (getCasa().getPlatform() == DeviceVariants.Variant.Hafele && this.network.getSensors(false).size() <= 0)) {
                            visible = false;
                        }
                        setRowVisibility(row, visible, 0);
                        this.sensorsCount = findTintedTextView(row, R.id.more_sensors_count, UiUtils.badgeFilter);
                        break;
                    case R.id.more_wallswitches:
                        if (this.network == null) {
                            visible = false;
                        }
                        setRowVisibility(row, visible, 0);
                        this.wallswitchesCount = findTintedTextView(row, R.id.more_wallswitches_count, UiUtils.badgeFilter);
                        break;
                }
            }
        }
    }

    @Override
    int getContainerId() {
        // Tablets use the split layout's right pane id; phones keep the base class container.
        return getCasa().isTablet() ? R.id.split_right : super.getContainerId();
    }

    // On tablets the list lives inside the left pane of the split layout.
    @Override
    public View getView() {
        View contentView = super.getView();
        if (getCasa().isTablet()) {
            if (contentView == null) {
                return contentView;
            }
            FrameLayout leftLayout = (FrameLayout) contentView.findViewById(R.id.split_left);
            if (leftLayout != null) {
                CasaLog.info(this + " getView left=" + leftLayout);
                // Takes the last child that is not the help button: children [list, help_button]
                // give index 0. If only a help button exists the index stays 0 and that button is
                // returned.
                int listViewIndex = 0;
                for (int i = 0; i < leftLayout.getChildCount(); i++) {
                    View childView = leftLayout.getChildAt(i);
                    CasaLog.info(this + " left child" + i + "=" + childView);
                    if (childView.getId() != R.id.help_button) {
                        listViewIndex = i;
                    }
                }
                contentView = leftLayout.getChildAt(listViewIndex);
            }
        }
        return contentView;
    }

    @Override
    public void onDeviceFound(GatewayInfo gwi) {
        // Event callbacks pass false so background changes update the counts without moving focus.
        refreshCounts(false);
    }

    @Override
    public void onNetworkAdded(Network2 network2) {
        refreshCounts(false);
    }

    void setTarget(Network2 network2, veldenia.ambi.model.Site site2) {
        this.site = site2;
        this.network = network2;
        // For example, a network with no site takes its domain from the network; neither set
        // leaves domain null and every count becomes 0.
        this.domain = this.site != null ? this.site.getDomain() : this.network != null ? this.network.getDomain() : null;
        // Before a view exists nothing is drawn; onSetup later reads the stored target when it
        // builds the rows.
        if (getView() != null) {
            refreshCounts(true);
        }
    }

    @Override
    public void onDeviceLost(GatewayInfo gwi) {
        refreshCounts(false);
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CasaLog.info(this + "onCreateView ");
        // bindLayout is the list itself; on phones it is also the returned root.
        View bindLayout = inflater.inflate(R.layout.more, container, false);
        View contentView = bindLayout;
        if (getCasa().isTablet()) {
            contentView = inflater.inflate(R.layout.split, container, false);
            FrameLayout leftLayout = (FrameLayout) contentView.findViewById(R.id.split_left);
            View splitpane = (LinearLayout) leftLayout.getParent();
            leftLayout.addView(bindLayout);
            // The pane holding the list is sized to 40% of screen width, rounded: a 1280 px wide
            // display gives 512 px.
            splitpane.getLayoutParams().width = Math.round(((float) UiUtils.getResources(getCasa()).getDisplayMetrics().widthPixels) * 0.4f);
        }
        UiUtils.attachListeners(getCasa(), contentView, this);
        // Restores the previous selection from the static ids, searching only the list layout, not
        // the split wrapper.
        this.focusView = bindLayout.findViewById(lastFocusId);
        this.secondaryFocusView = bindLayout.findViewById(secondaryFocusId);
        return contentView;
    }

    @Override
    public void onDeviceIgnoreChanged(GatewayInfo gwi) {
        refreshCounts(false);
    }

    @Override
    public void onNetworkChanged(Network2 network) {
        refreshCounts(false);
    }

    @Override
    public void onUnitAdded(Unit d) {
        refreshCounts(false);
    }

    @Override
    public void onNetworkSynced(Network2 network) {
        refreshCounts(false);
    }

    @Override
    public void onUnitChanged(Unit d) {
        refreshCounts(false);
    }

    @Override
    public void onNetworkRemoved(Network2 network) {
        refreshCounts(false);
    }

    @Override
    public boolean updateNavigation(boolean reload) {
        // Counts and focus refresh only when the base class accepts the navigation update; a
        // refusal returns false unchanged.
        if (!super.updateNavigation(reload)) {
            return false;
        }
        refreshCounts(true);
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs after the base stop and ends the domain event callbacks, so refreshCounts stops
        // being driven by them.
        getCasa().getDomain().cancelEvent(this);
    }

    @Override
    public void onClick(View v) {
        PopupFragment popupFragment;
        CasaLog.info(this + " onClick view=" + v);
        // The tag is compared by reference with the literal "config", so only a tag holding that
        // same string object matches.
        if (v.getTag() == "config") {
            CasaLog.info("upgrade test");
            ((NetworkUpgradePage) getCasa().getUi().showPage("NetworkUpgradePage", NetworkUpgradePage.class, true, true, this, new View(getCasa()), PopupFragment.createRect(400, 600))).setNetwork(this.network);
        } else if (v.getTag() instanceof Network2) {
            Network2 network2 = (Network2) v.getTag();
            Casa casa = getCasa();
            if (casa != null) {
                casa.getUi().openNetwork(network2, true);
            }
        } else {
            int viewId = v.getId();
            if (getCasa().isTablet()) {
                androidx.fragment.app.FragmentManager fm = getChildManager();
                // On tablets the child back stack is emptied before the same-row check, so tapping
                // the selected row again still clears the pages stacked on it and opens nothing
                // new.
                UiUtils.beforeBackStackClear(fm);
                while (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStackImmediate();
                }
                if (v == this.focusView) {
                    return;
                }
                this.focusView = v;
                // Stored statically so a recreated page restores this row.
                lastFocusId = v.getId();
            }
            UI ui = getCasa().getUi();
            // Phones open pages full screen without a parent; tablets open them as children of
            // this page.
            boolean fullScreen = !getCasa().isTablet();
            PopupFragment parent = getCasa().isTablet() ? this : null;
            switch (viewId) {
                case R.id.more_about:
                    // About runs as a cloud connector action whose callback holds this page.
                    getCasa().getCloudConnector().runAction(new AboutPageOpenCallback(this));
                    return;
                case R.id.more_account:
                    if (getCasa().isTablet()) {
                        popupFragment = this;
                    } else {
                        popupFragment = null;
                    }
                    ui.showUserPage(popupFragment, !getCasa().isTablet(), null);
                    return;
                case R.id.more_app_settings:
                    ui.showPage("SettingsPage", SettingsPage.class, fullScreen, true, parent, null, null);
                    return;
                case R.id.more_devices:
                    ((NearbyDevicesPage) ui.showPage("NearbyDevicesPage", NearbyDevicesPage.class, fullScreen, true, parent, null, null)).setNetwork(this.network, null);
                    return;
                case R.id.more_network_setup:
                    if (this.network != null) {
                        // Opening setup first requires the manager role; NetworkSetupCallback
                        // receives the outcome. With no target network the click does nothing.
                        this.network.requireRole(AccessRole.RoleManager, new NetworkSetupCallback(this));
                        return;
                    }
                    return;
                case R.id.more_networks:
                    NetworkListPage networkList = (NetworkListPage) ui.showPage("NetworkListPage", NetworkListPage.class, fullScreen, true, parent, null, null);
                    networkList.setup(UiUtils.getString(getCasa(), R.string.networks_title), this);
                    // The list's window background is updated only when a network is targeted and
                    // online.
                    if (!(this.network == null || this.network.isOffline())) {
                        networkList.updateWindowBackground();
                        return;
                    }
                    return;
                case R.id.more_schedules:
                    ((SchedulePage) ui.showPage("SchedulePage", SchedulePage.class, fullScreen, true, parent, null, null)).setTitle(UiUtils.getString(getCasa(), R.string.schedule_title));
                    return;
                case R.id.more_sensors:
                    ui.showPage("SensorListPage", SensorListPage.class, fullScreen, true, parent, null, null);
                    return;
                case R.id.more_site_privileges:
                    CasaLog.info(this + " open site privileges page");
                    // This page is created with PopupFragment.create rather than showPage, then
                    // bound to a callback that holds both pages.
                    SitePrivilegesPage common = (SitePrivilegesPage) PopupFragment.create(getCasa(), SitePrivilegesPage.class.getName(), getCasa().isTablet() ? this : null, null, null);
                    common.bind(new PrivilegesCallback(this, common));
                    return;
                case R.id.more_site_setup:
                    CasaLog.info(this + " open sitepage");
                    ((SitePage) ui.showPage("SitePage", SitePage.class, fullScreen, true, parent, null, null)).setUserAndSite(getCasa().getDomain().getUser(), this.site);
                    return;
                case R.id.more_sites:
                    if (getCasa().isTablet()) {
                        popupFragment = this;
                    } else {
                        popupFragment = null;
                    }
                    ui.showSiteList(popupFragment, !getCasa().isTablet(), null);
                    return;
                case R.id.more_wallswitches:
                    ui.showPage("SwitchListPage", SwitchListPage.class, fullScreen, true, parent, null, null);
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (getCasa().getRequestedOrientation() == 4) {
            removeFromNavigation();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        CasaLog.info(this + " onEditorAction v=" + v + " actionId=" + actionId + " event=" + event);
        // Returns false so the action is not consumed and the editor's default handling still
        // runs.
        refreshCounts(true);
        return false;
    }

    @Override
    public void refresh() {
        UserAccount account;
        // Builds a help overlay whose items follow the rows. Switch and sensor items read their
        // rows' current visibility, so they depend on onSetup having run.
        View bindLayout = getView();
        if (bindLayout != null) {
            HelpFragment helper = HelpFragment.newInstance(getCasa(), getParentPopup());
            helper.addIconItem(R.drawable.icon_clock, R.string.help_more_schedule, UiUtils.helpIconFilter);
            if (this.network != null) {
                if (bindLayout.findViewById(R.id.more_wallswitches).getVisibility() == View.VISIBLE) {
                    helper.addIconItem(R.drawable.icon_switch, R.string.help_more_switches, UiUtils.helpIconFilter);
                }
                if (bindLayout.findViewById(R.id.more_sensors).getVisibility() == View.VISIBLE) {
                    helper.addIconItem(R.drawable.icon_sensor, R.string.help_more_sensors, UiUtils.helpIconFilter);
                }
                helper.addIconItem(R.drawable.icon_network, R.string.help_more_network, UiUtils.helpIconFilter);
            } else if (this.site != null) {
                helper.addIconItem(R.drawable.icon_sites, R.string.help_more_site, UiUtils.helpIconFilter);
            }
            if (this.domain == null || this.domain.getUser() == null) {
                account = null;
            } else {
                account = this.domain.getUser();
            }
            // Adds the privileges item for an admin of the target site, or an admin of an online
            // network when the domain user has a uuid.
            if ((this.site != null && this.site.getRole().includes(AccessRole.RoleAdmin)) || (this.network != null && !this.network.isOffline() && this.network.hasRole(AccessRole.RoleAdmin) && account != null && account.getUuid() != null)) {
                helper.addIconItem(R.drawable.icon_privileges, R.string.help_more_privileges, UiUtils.helpIconFilter);
            }
            // Nearby, networks, app settings and about items are always listed; sites and account
            // need a domain user, like their rows.
            helper.addIconItem(R.drawable.icon_signal, R.string.help_more_nearby, UiUtils.helpIconFilter);
            helper.addIconItem(R.drawable.icon_network, R.string.help_more_networks, UiUtils.helpIconFilter);
            if (getCasa().getDomain().getUser() != null) {
                helper.addIconItem(R.drawable.icon_sites, R.string.help_more_sites, UiUtils.helpIconFilter);
                helper.addIconItem(R.drawable.icon_account, R.string.help_more_account, UiUtils.helpIconFilter);
            }
            helper.addIconItem(R.drawable.icon_app_settings, R.string.help_more_app, UiUtils.helpIconFilter);
            helper.addIconItem(R.drawable.icon_info, R.string.help_more_about, UiUtils.helpIconFilter);
            helper.show(getCasa().fragmentManager(), "MoreHelp");
        }
    }

    @Override
    public String toString() {
        // Serves as the prefix of this page's log messages, which concatenate this.
        return "MorePage: ";
    }
}
