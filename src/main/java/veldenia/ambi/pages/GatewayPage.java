/*
 * Settings page for a network's gateway role. It shows whether the gateway runs on this device, on
 * another device or nowhere, and lets the user switch it, toggle mail notifications and sensor
 * logging, and, when the domain allows it, set the external bridge switch, its URL and a filter
 * flag kept only in this page. onSetup finds the rows, wires their click and checked listeners,
 * and registers the page as a network listener. Each network event and each toggle ends in
 * refreshViews, which reads the network state back into the toggles and labels.
 */
package veldenia.ambi.pages;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import veldenia.ambi.connection.GatewayInfo;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.NetworkGatewayState;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

public class GatewayPage extends PopupFragment implements View.OnClickListener, Refreshable {

    /**
     * Can be null; without it, refreshViews does nothing and the gateway, notify and logging rows
     * get no click handlers.
     */
    Network2 network;
    View moreGatewayRow;
    View notifyRow;
    View loggingSensorsRow;
    View extSwitchRow;
    View extFilterRow;

    private View extRow;
    private View extUrlRow;
    private View moreGatewayStatusRow;

    /**
     * Kept only in this page: the shown code never writes it to the network, so it reverts to
     * false whenever a new page instance is created.
     */
    private boolean filterEnabled = false;

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        CasaLog.info( this + "onCreateView ");
        return inflater.inflate(R.layout.gateway_page, parent, false);
    }

    @Override
    void onSetup() {
        if (network != null)
            network.addListener(this);

        final View pageView = getView();

        // Without a view the row fields stay unset, so this check must come before any
        // findViewById.
        if (pageView == null) return;

        final Resources res = UiUtils.getResources(getCasa());
        pageView.setBackgroundColor(res.getColor(R.color.lightbackground));

        ((ImageView) pageView.findViewById(R.id.gateway_page_image)).setColorFilter(UiUtils.imageTint);

        moreGatewayRow = pageView.findViewById(R.id.more_gateway);
        moreGatewayStatusRow = pageView.findViewById(R.id.more_gateway_status);
        View disclaimerRow = pageView.findViewById(R.id.gateway_disclaimer);
        notifyRow = pageView.findViewById(R.id.gateway_notify);
        loggingSensorsRow = pageView.findViewById(R.id.gateway_logging_sensors);
        extRow = pageView.findViewById(R.id.gateway_ext);
        extSwitchRow = pageView.findViewById(R.id.gateway_ext_switch);
        extUrlRow = pageView.findViewById(R.id.gateway_ext_url);
        extFilterRow = pageView.findViewById(R.id.gateway_ext_filter);

        // The external bridge rows appear only with a network and a domain that enables them.
        // refreshViews later checks extRow's visibility to decide whether to update these rows.
        if (network != null && getCasa().getDomain().isExtGatewayEnabled()) {

            extRow.setVisibility(View.VISIBLE);
            extSwitchRow.setEnabled(true);
            extUrlRow.setEnabled(true);
            extFilterRow.setEnabled(true);

            extSwitchRow.setOnClickListener(this);
            extUrlRow.setOnClickListener(this);
            extFilterRow.setOnClickListener(this);
            ((ToggleButton) pageView.findViewById(R.id.gateway_ext_switch_toggle)).setOnCheckedChangeListener(new SwitchCheckListener2(this));
            ((ToggleButton) pageView.findViewById(R.id.gateway_ext_filter_toggle)).setOnCheckedChangeListener(new ToggleCheckListener(this));

        }
        else {
            extRow.setVisibility(View.GONE);
        }

        // The gateway row becomes clickable only when there is a network, because changeGateway
        // reads the network without a null check.
        if (network != null) {
            moreGatewayRow.setEnabled(true);
            moreGatewayRow.setOnClickListener(this);
            ((ToggleButton) pageView.findViewById(R.id.more_gateway_toggle)).setOnCheckedChangeListener(new NetworkToggleListener(this));
        }

        disclaimerRow.setOnClickListener(this);

        refreshViews();
    }

    private void showDisclaimer() {

        AboutPage about = (AboutPage) getCasa().getUi().showPage("AboutPage", AboutPage.class, true, true, getParentPopup(), null, null);
        about.setPageName("gatewayDisclaimer");

    }

    /**
     * Needs a non-null network. For example, the other-device state gives the formatted text with
     * the network's device name, while the disabled state, or any state not matched by the switch,
     * falls through to the disabled text.
     */
    public static String getGatewayStatus(Casa activity, Network2 network) {

        switch (network.getGatewayState()) {
            case NetworkGatewayEnabledOnThisDevice: return UiUtils.getString(activity, R.string.gateway_enabledOnThisDevice);
            case NetworkGatewayEnabledOnOtherDevice: return UiUtils.formatString(activity, R.string.gateway_enabledOnOtherDevice, network.getDeviceName());
        }

        return UiUtils.getString(activity, R.string.gateway_disabled);
    }

    /**
     * Builds a help sheet with four icon items and shows it under the "GatewayPageHelp" tag.
     */
    @Override
    public void refresh() {

        HelpFragment help = HelpFragment.newInstance(getCasa(), getParentPopup());

        help.addIconItem(R.drawable.icon_toggle_switch, R.string.help_gateway_general, UiUtils.helpIconTint);
        help.addIconItem(R.drawable.icon_info, R.string.help_gateway_general_2, UiUtils.helpIconTint);
        help.addIconItem(R.drawable.icon_info, R.string.help_gateway_general_3, UiUtils.helpIconTint);
        help.addIconItem(R.drawable.icon_info, R.string.help_gateway_general_4, UiUtils.helpIconTint);

        help.show(getCasa().fragmentManager(), "GatewayPageHelp");
    }


    @Override
    public boolean updateNavigation(boolean animated) {
        // When the superclass declines to update navigation, the action bar is left untouched.
        if (!super.updateNavigation(animated)) {
            return false;
        }

        final PageActionBar actionBar = getActionBarHelper();

        if (actionBar != null) {
            actionBar.clearAll(false);
            actionBar.setTitleText(UiUtils.getString(getCasa(), R.string.more_gateway));

            // The back button carries the "back" tag, and onClick checks for that tag before the
            // id switch.
            actionBar.setLeft(UiUtils.getString(getCasa(), R.string.btn_back),
                    "back", UiUtils.getDrawable(getCasa(), R.drawable.icon_back), this, true);
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters while the page is paused; onSetup or setNetwork registers the page again.
        if (network != null)
            network.removeListener(this);
    }


    @Override
    public void onClick(View view) {

        // The tag is compared by reference to the "back" literal also passed to setLeft.
        if (view.getTag() == "back") {
            UiUtils.popPage(getCasa(), getParentPopup(), this);
            return;
        }

        // Clicks on views whose ids are not listed here are ignored.
        switch (view.getId()) {
            case R.id.more_gateway: changeGateway(); break;
            case R.id.gateway_logging_sensors: toggleLoggingSensors(); break;
            case R.id.gateway_ext_switch: toggleExtSwitch(); break;
            case R.id.gateway_ext_filter: toggleExtFilter(); break;
            case R.id.gateway_ext_url: editGatewayUrl(); break;
            case R.id.gateway_notify: toggleNotify(); break;
            case R.id.gateway_disclaimer: showDisclaimer(); break;
        }
    }

    /**
     * Only the local flag flips; refreshViews then copies it to the filter toggle.
     */
    private void toggleExtFilter() {
        filterEnabled = !filterEnabled;

        refreshViews();
    }

    private void toggleExtSwitch() {

        // The bridge flips only while this device is the gateway, and the remote session is set to
        // the new bridge value. In other states the method only refreshes, which matches
        // refreshViews disabling the switch row in those states.
        switch (network.getGatewayState()) {

            case NetworkGatewayEnabledOnThisDevice: {
                network.setExternalBridgeEnabled(!network.isExternalBridgeEnabled());
                network.getGatewayManager().setRemoteSession(network.isExternalBridgeEnabled());
            }
            default: break;
        }

        refreshViews();
    }

    private void editGatewayUrl() {

        LayoutInflater inflater = getCasa().getLayoutInflater();
        // Reuses the scene-name dialog layout, with its text field used for the URL.
        View dialogLayout = inflater.inflate(R.layout.dialog_scene_name, null);

        final EditText nameEdit = (EditText) dialogLayout.findViewById(R.id.scene_name);
        nameEdit.setHint("Acme gateway URL" );
        nameEdit.setText(network.getExternalBridgeUrl());

        nameEdit.getBackground().setColorFilter(UiUtils.editTint);

        // OK hands the edit field to ExtUrlSaveClickListener; Cancel has no listener and just
        // closes the dialog.
        AlertDialog.Builder dialog = UiUtils.createDialog(getCasa(),
                R.string.network_setup_gateway_title,
                null, -1, "",
                R.string.btn_ok, new ExtUrlSaveClickListener(this, nameEdit),
                R.string.btn_cancel, null);

        dialog.setView(dialogLayout);

        UiUtils.showDialog(getCasa(), "edit", dialog, true);

    }

    private void changeGateway() {

        CasaLog.info("changeGateway " + network.getGatewayState());

        // Disabled or on another device: this device takes over. It takes the domain's token and
        // its own device name, starts a bluetooth session, and makes the remote session follow the
        // bridge flag. On this device: the token is cleared and the remote session is stopped and
        // turned off.
        switch (network.getGatewayState()) {

            case NetworkGatewayDisabled:
            case NetworkGatewayEnabledOnOtherDevice: {
                network.setGatewayToken(network.getDomain().getToken());
                network.setDeviceName(getCasa().getDeviceName());
                network.getGatewayManager().startBluetoothSession();

                network.getGatewayManager().setRemoteSession(network.isExternalBridgeEnabled());
            }
                break;

            case NetworkGatewayEnabledOnThisDevice: {
                network.setGatewayToken(null);
                network.getGatewayManager().stopRemoteSession();
                network.getGatewayManager().setRemoteSession(false);
            } break;
        }

        // Informs the activity that the gateway state has changed before the page redraws.
        getCasa().updateGatewayFlag();
        refreshViews();
    }

    private void toggleLoggingSensors() {

        CasaLog.info("changeLoggingSenssors ");

        // The toggle shows on only when both flags are true, so the new value is the negation of
        // that. For example, sensor logging true and logging false shows off, so enabled becomes
        // true and both flags are set true.
        final boolean enabled = !(network.hasSensorLogging() && network.hasLoggingEnabled());

        network.setSensorLogging(enabled);
        network.setLogging(enabled);
        network.notifyChanged();

        refreshViews();
    }

    private void toggleNotify() {

        CasaLog.info("changeNotify " + network.isNotifyEnabled());

        network.setNotify(!network.isNotifyEnabled());
        refreshViews();
    }


    final boolean getFilterEnabled() {
        return filterEnabled;
    }

    /**
     * False without a network; otherwise it reflects the external bridge flag, not the gateway
     * state.
     */
    final boolean isGatewayEnabled() {
        return (network != null && network.isExternalBridgeEnabled());
    }

    final void refreshViews() {

        // Both the page readiness check and the network check must pass, because every row field
        // and network getter below is used without a null check.
        if (!isReady()) return;

        if (network == null) return;

        NetworkGatewayState s = network.getGatewayState();
        String status = getGatewayStatus(getCasa(), network);
        boolean enabled = false;
        boolean checked = false;

        // enabled: a gateway runs on any device; checked: this device is the gateway
        switch (s) {
            // The missing break is deliberate: the this-device case sets checked and then falls
            // into the other-device case, which sets enabled.
            case NetworkGatewayEnabledOnThisDevice:
                checked = true;
            case NetworkGatewayEnabledOnOtherDevice:
                enabled = true;
            default: break;
        }

        ((ToggleButton) moreGatewayRow.findViewById(R.id.more_gateway_toggle)).setChecked(checked);
        ((TextView) moreGatewayStatusRow.findViewById(R.id.more_gateway_detail)).setText(status);

        // Notification rows depend on the network having an email address; they can be used only
        // while a gateway runs somewhere.
        setNotifyState(notifyRow, UiUtils.isNotEmpty(network.getEmail()), enabled);

        if (extRow.getVisibility() == View.VISIBLE) {

            // The bridge switch is editable only while this device is the gateway.
            extSwitchRow.setEnabled(checked);

            ((ToggleButton) extSwitchRow.findViewById(R.id.gateway_ext_switch_toggle)).setChecked(network.isExternalBridgeEnabled());
            ((ToggleButton) extFilterRow.findViewById(R.id.gateway_ext_filter_toggle)).setChecked(filterEnabled);
            // An empty or missing URL is shown as "not defined".
            String value = network.getExternalBridgeUrl();
            ((TextView) extUrlRow.findViewById(R.id.gateway_ext_url_detail)).setText(UiUtils.isNotEmpty(value) ? value : "not defined");
        }

        // Receives the page view, which the method needs to find the logging toggle and
        // null-checks itself.
        setLoggingSensorsState(getView(), enabled);
    }

    private void setNotifyState(final View notifyPageRow, boolean mailEnabled, boolean gatewayEnabled) {

        // The footer is looked up in the row's parent rather than in the row itself.
        MorePage.setRowVisibility(notifyPageRow, mailEnabled, 0);

        TextView footer = (TextView) ((ViewGroup) notifyPageRow.getParent()).findViewById(R.id.gateway_notify_footer);

        int visibility = mailEnabled ? View.VISIBLE : View.GONE;

        // Without an email only the footer is hidden; the row's toggle keeps the listener and
        // state from its last refresh.
        if (mailEnabled) {

            footer.setText(UiUtils.formatString(getCasa(), R.string.gateway_notify_footer, network.getEmail()));

            ToggleButton currentToggle = (ToggleButton) notifyRow.findViewById(R.id.gateway_notify_toggle);

            currentToggle.setChecked(network.isNotifyEnabled());

            notifyRow.setEnabled(gatewayEnabled);
            notifyRow.setOnClickListener(gatewayEnabled ? this : null);
            currentToggle.setEnabled(gatewayEnabled);
            currentToggle.setOnCheckedChangeListener(gatewayEnabled ? new CheckedChangeListener4(this) : null);
        }

        footer.setVisibility(visibility);
    }


    /**
     * The shown state is true only when both sensor logging and logging are on; the same value is
     * given to the new listener and then applied to the toggle.
     */
    private void setLoggingSensorsState(final View pageView, boolean gatewayEnabled) {
        if (pageView == null) return;

        loggingSensorsRow.setEnabled(gatewayEnabled);
        loggingSensorsRow.setOnClickListener(gatewayEnabled ? this : null);

        final boolean currentChecked = network.hasSensorLogging() && network.hasLoggingEnabled();
        ToggleButton currentToggle = (ToggleButton) pageView.findViewById(R.id.gateway_logging_sensors_toggle);
        currentToggle.setEnabled(gatewayEnabled);
        currentToggle.setOnCheckedChangeListener(gatewayEnabled ? new CheckedChangeListener3(this, currentChecked) : null);
        currentToggle.setChecked(currentChecked);
    }



    /**
     * Serves as the prefix for this page's log lines, such as the onCreateView message.
     */
    @Override
    public String toString() {
        return "GatewayPage: ";
    }

    public void setNetwork(Network2 network) {

        // The listener moves from the old network to the new one, so through this path the page
        // listens to one network at a time.
        final Network2 old = this.network;
        if (old != null) old.removeListener(this);

        this.network = network;
        if (network != null) {
            network.addListener(this);
        }

        // Before the view exists only the network is stored; onSetup draws it later.
        if (getView() == null) return;

        refreshViews();

    }


    /**
     * All network and device events just redraw the page from the current network state.
     */
    @Override
    public void onNetworkSynced(Network2 network) {
        refreshViews();
    }

    @Override
    public void onNetworkChanged(Network2 network) {
        refreshViews();
    }

    @Override
    public void onDeviceFound(GatewayInfo config) {
        refreshViews();
    }

    @Override
    public void onDeviceLost(GatewayInfo config) {
        refreshViews();
    }

    @Override
    public void onDeviceIgnoreChanged(GatewayInfo config) {
        refreshViews();
    }




}
