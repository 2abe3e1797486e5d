/*
 * Shows a network's setup menu as a popup page. setNetwork binds a network and subscribes the page
 * to its events; when the domain is ready, it also stores the load of a freshly rebuilt
 * configuration. onSetup wires each row, hiding rows that don't fit the firmware grade, demo state
 * or beacon support. Most row clicks call network.checkAccess with a role and a callback object,
 * so the action itself runs in that callback. Device, unit and network events all lead to
 * refreshViews, which rewrites the detail texts.
 */
package veldenia.ambi.pages;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import veldenia.ambi.gateway.bluetooth.NetworkConfiguration;
import veldenia.ambi.gateway.bluetooth.auth.GatewayConfigBuilder;
import veldenia.ambi.gateway.bluetooth.command.NetworkSession;
import veldenia.ambi.model.AccessRole;
import veldenia.ambi.model.FirmwareGrade;
import veldenia.ambi.model.Unit;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NetworkSetupPage extends PopupFragment implements View.OnClickListener {
    /**
     * Null until setNetwork is called; onSetup, onClick and refreshViews do nothing while it is
     * null.
     */
    veldenia.ambi.model.Network2 network;
    /**
     * Set true by setNetwork; controls whether the refresh row is clickable and whether
     * refreshViews applies the checked highlight when it is false.
     */
    boolean active;
    /**
     * NaN means no load is known yet; refreshViews leaves the percentage text unchanged while the
     * level is NaN.
     */
    private float lampLevel = Float.NaN;
    /**
     * Only assigned for non-demo networks, so refreshViews skips the pairing count otherwise.
     */
    private TextView pairingDetail;
    /**
     * Only assigned when the grade is extended and at least one upgradable device existed during
     * onSetup.
     */
    private TextView upgradeDetail;
    private View refreshView;

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        veldenia.ambi.util.CasaLog.info((new StringBuilder()).append(this).append("onCreateView ").toString());
        return inflater.inflate(R.layout.network_setup_page, container, false);
    }

    /**
     * Rebuilds the whole list on each call, scanning every device the Bluetooth connector reports.
     */
    private int countUpgradableDevices() {
        return findUpgradableDevices().size();
    }

    // Upgraded devices that are not yet in the network but whose unit the network knows
    private List<veldenia.ambi.gateway.bluetooth.auth.BluetoothUnit> findUpgradableDevices() {
        // Uses network.findUnit, so network must be set; every caller checks it first.
        List out = new ArrayList();
        List availableList = getCasa().getBluetoothConnector().getDevices();
        Iterator iterator = availableList.iterator();

        // Each nested loop rejects one kind of device. The innermost skips devices that are not
        // gateway-only, the next skips idle ones, and the outermost skips those whose gateway
        // model has no unit in the network. A device passing all three is added, and the scan ends
        // when the iterator is exhausted.
        do {
            veldenia.ambi.gateway.bluetooth.BluetoothGatewayDevice available;
            do {
                do {
                    do {
                        if (!iterator.hasNext())
                            return out;

                        available = (veldenia.ambi.gateway.bluetooth.BluetoothGatewayDevice) iterator.next();
                    } while (!available.isGatewayOnly());
                } while (available.isIdle());
            } while (network.findUnit(available.getGatewayModel()) == null);

            // Each accepted device must also be a BluetoothUnit, otherwise this cast throws
            // ClassCastException.
            out.add((veldenia.ambi.gateway.bluetooth.auth.BluetoothUnit) available);
        } while (true);
    }

    @Override
    void onSetup() {
        View v = getView();
        // Without a view or a bound network no row is wired.
        if (v != null && network != null) {
            // The subscription is renewed here because onPause cancels it; this lets a resumed
            // page receive events again.
            network.dispatchEvent(this);
            v.setBackgroundColor(veldenia.ambi.util.UiUtils.getResources(getCasa()).getColor(R.color.lightbackground));
            View upgrade = v.findViewById(R.id.more_network_setup_upgrade);
            View settings = v.findViewById(R.id.more_network_setup_settings);
            View sharing = v.findViewById(R.id.more_network_setup_sharing);
            View performance = v.findViewById(R.id.more_network_setup_performance);
            View control = v.findViewById(R.id.more_network_setup_control);
            View configure = v.findViewById(R.id.more_network_setup_configure);
            View pairing = v.findViewById(R.id.more_network_setup_pairing);
            View addUpgrades = v.findViewById(R.id.more_network_setup_add_upgraded_devices);
            View gateway = v.findViewById(R.id.more_gateway);
            View gateway_holder = v.findViewById(R.id.gateway_holder);
            View beacon = v.findViewById(R.id.setup_beacon_view);
            refreshView = v.findViewById(R.id.more_network_setup_refresh);
            gateway_holder.setVisibility(View.VISIBLE);
            gateway.setEnabled(true);
            gateway.setOnClickListener(this);
            // Demo networks hide the pairing row, and pairingDetail stays null.
            if (!network.isDemo()) {
                pairing.setEnabled(true);
                pairing.setOnClickListener(this);
                pairingDetail = (TextView) pairing.findViewById(R.id.more_network_setup_pairing_detail);
            } else {
                MorePage.setRowVisibility(pairing,false,2);
            }

            settings.setEnabled(true);
            settings.setOnClickListener(this);
            sharing.setEnabled(true);
            sharing.setOnClickListener(this);
            // Extended grade shows the performance row and hides the upgrade row; any other grade
            // does the reverse. The add-upgraded row appears only for extended grade with at least
            // one upgradable device.
            if (network.getGrade() == FirmwareGrade.FirmwareGradeExtended) {
                performance.setEnabled(true);
                performance.setOnClickListener(this);
                MorePage.setRowVisibility(upgrade,false,2);
                if (countUpgradableDevices() > 0) {
                    addUpgrades.setEnabled(true);
                    addUpgrades.setOnClickListener(this);
                    upgradeDetail = (TextView) addUpgrades.findViewById(R.id.more_network_setup_add_upgraded_devices_detail);
                } else {
                    MorePage.setRowVisibility(addUpgrades,false,2);
                }
            } else {
                MorePage.setRowVisibility(performance,false,2);
                MorePage.setRowVisibility(addUpgrades,false,2);
                upgrade.setEnabled(true);
                upgrade.setOnClickListener(this);
            }

            control.setEnabled(true);
            control.setOnClickListener(this);
            configure.setEnabled(true);
            configure.setOnClickListener(this);
            // The refresh row is clickable only after setNetwork has marked the page active.
            if (active) {
                refreshView.setEnabled(true);
                refreshView.setOnClickListener(this);
            } else {
                refreshView.setEnabled(false);
            }

            if (getCasa().getDomain().isBeaconEnabled()) {
                v.findViewById(R.id.setup_beacon).setVisibility(View.VISIBLE);
                beacon.setEnabled(true);
                beacon.setOnClickListener(this);
            } else {
                v.findViewById(R.id.setup_beacon).setVisibility(View.GONE);
            }

            // beacon and refreshView are cast to LinearLayout, and their first child is the title
            // view that gets tinted.
            getCasa().getUi().tintViews(
                    new View[]{settings,
                            control.findViewById(R.id.more_network_setup_control_title),
                            sharing.findViewById(R.id.more_network_setup_sharing_title),
                            performance,
                            configure,
                            pairing,
                            gateway.findViewById(R.id.more_gateway_title),
                            ((LinearLayout) beacon).getChildAt(0),
                            ((LinearLayout) refreshView).getChildAt(0)}, true
            );
            // Fills the detail texts once all rows are wired.
            refreshViews();
        }

    }

    public void setNetwork(veldenia.ambi.model.Network2 net) {
        // A null network is ignored and the current network stays bound.
        if (net == null) {
            return;
        }
        // Cancels the old network's subscription so the page does not receive events from two
        // networks.
        if (network != null) {
            network.cancelEvent(this);
        }

        network = net;
        net.dispatchEvent(this);
        active = true;
        // Only when the domain is ready is a configuration rebuilt: GatewayConfigBuilder for
        // extended grade, NetworkSession otherwise. Its load after rebuild becomes the fallback
        // lampLevel.
        if (network != null && network.getDomain().isReady()) {
            NetworkConfiguration cfg = null;
            if (network.getGrade() == FirmwareGrade.FirmwareGradeExtended) {
                cfg = new GatewayConfigBuilder(network);
            } else {
                cfg = new NetworkSession(network);
            }

            cfg.rebuild();
            lampLevel = cfg.getLoad();
        }

        // If the page already has a view, it calls removeFromNavigation instead of rewiring rows
        // for the new network.
        if (getView() != null) {
            removeFromNavigation();
        }

    }

    @Override
    public boolean updateNavigation(boolean force) {
        // The action bar is rebuilt only when the superclass reports that navigation was updated.
        if (super.updateNavigation(force)) {
            PageActionBar actionBar = getActionBarHelper();
            if (actionBar != null) {
                actionBar.clearAll(false);
                actionBar.setTitleText(veldenia.ambi.util.UiUtils.getString(getCasa(), R.string.network_setup_title));
                // The back button carries the tag "back", which onClick checks before anything
                // else.
                actionBar.setLeft(veldenia.ambi.util.UiUtils.getString(getCasa(), R.string.btn_back), "back", veldenia.ambi.util.UiUtils.getDrawable(getCasa(), R.drawable.icon_back), this, Boolean.valueOf(true));
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops event delivery while paused; onSetup subscribes again.
        if (network != null) {
            network.cancelEvent(this);
        }

    }

    @Override
    public void onClick(View view) {
        // The tag is compared by reference, so it matches only when it is the same String instance
        // as this literal.
        if (view.getTag() == "back") {
            veldenia.ambi.util.UiUtils.closePage(getCasa(), getParentPopup(), this);
            return;
        }

        // Every row below needs a bound network.
        if (network == null) {
            return;
        }

        int id = view.getId();
        switch (id) {
            case R.id.more_gateway:
                // Networks without an id ignore the gateway row; refreshViews dims that row to
                // alpha 0.5 in the same case.
                if (network.getId() != null) {
                    network.checkAccess(AccessRole.RoleManager, new GatewayPageCallback(this));
                }
                break;
            case R.id.more_network_setup_configure:
                network.checkAccess(AccessRole.RoleManager, new ConfigureAction(this));
                break;
            case R.id.more_network_setup_control:
                network.checkAccess(AccessRole.RoleManager, new ControlOptionsOpener(this));
                break;
            case R.id.more_network_setup_settings:
            case R.id.more_network_setup_sharing:
                // Settings needs the Manager role and sharing needs Admin. Both use one callback
                // class, which receives the row id to tell them apart.
                network.checkAccess(id == R.id.more_network_setup_sharing ? AccessRole.RoleAdmin : AccessRole.RoleManager, new NetworkSetupCallback2(this, id));
                break;
            case R.id.more_network_setup_refresh:
                network.checkAccess(AccessRole.RoleManager, new UnpairFinishCallback(this));
                break;
            case R.id.more_network_setup_performance:
                network.checkAccess(AccessRole.RoleAdmin, new SecurityCallback(this));
                break;
            case R.id.more_network_setup_pairing:
                network.checkAccess(AccessRole.RoleManager, new PairingLauncher(this));
                break;
            case R.id.more_network_setup_add_upgraded_devices:
                // Adding upgraded devices runs directly, with no access check.
                addUpgradedDevices();
                break;
            case R.id.more_network_setup_upgrade:
                network.checkAccess(AccessRole.RoleAdmin, new UpgradeLauncher(this));
                break;
            case R.id.setup_beacon_view:
                network.checkAccess(AccessRole.RoleManager, new BeaconSetupOpener(this));
                break;
        }
    }

    @SuppressLint("SetTextI18n")
    final void refreshViews() {
        // Event callbacks can arrive before onSetup has found refreshView, or after the page is
        // detached; such calls do nothing.
        if (isAdded() && network != null && refreshView != null && getCasa() != null && getCasa().getUi() != null) {
            refreshView.setEnabled(active);
            TextView lamps = (TextView) refreshView.findViewById(R.id.more_network_setup_lamps);
            // A load from the gateway's Bluetooth model takes priority over the stored lampLevel.
            float level = lampLevel;
            NetworkConfiguration cfg = network.getGateway().getBluetoothModel();
            if (cfg != null) {
                level = cfg.getLoad();
            }

            if (!Float.isNaN(level)) {
                // For example, a level of 0.456 gives Math.round(45.6) = 46 and the text "46 %".
                lamps.setText((new StringBuilder()).append(Math.round(100.0F * level)).append(" %").toString());
            }

            // An inactive page shows a checked icon and the highlight color on both the load text
            // and the row label.
            if (!active) {
                Drawable icon = veldenia.ambi.util.UiUtils.getDrawable(getCasa(), R.drawable.icon_checked).mutate();
                icon.setColorFilter(veldenia.ambi.util.UiUtils.highlightFilter);
                lamps.setCompoundDrawablesRelativeWithIntrinsicBounds(null,null, icon,null);
                lamps.setTextColor(veldenia.ambi.util.UiUtils.highlightColor);
                TextView label = (TextView) ((LinearLayout) refreshView).getChildAt(0);
                label.setTextColor(veldenia.ambi.util.UiUtils.highlightColor);
                // mutate gives this drawable its own state, so the color filter does not change
                // other users of the same drawable.
                if (getCasa().getUi().isNotOcchio()) {
                    Drawable back = label.getCompoundDrawablesRelative()[0].mutate();
                    back.setColorFilter(veldenia.ambi.util.UiUtils.highlightFilter);
                    label.setCompoundDrawablesRelativeWithIntrinsicBounds(back,null, null,null);
                }
            }

            // The sharing, gateway and beacon detail texts are looked up under the refresh row's
            // parent; each one is updated only if found.
            ViewGroup parent = (ViewGroup) refreshView.getParent();
            if (parent != null) {
                TextView detail = (TextView) parent.findViewById(R.id.more_network_setup_sharing_detail);
                if (detail != null) {
                    detail.setText(NetworkPage.networkTypeName(getCasa(), network.getSharingMode()));
                }

                detail = (TextView) parent.findViewById(R.id.more_gateway_detail);
                if (detail != null) {
                    detail.setText(GatewayPage.getGatewayStatus(getCasa(), network));
                    if (network.getId() == null) {
                        parent.findViewById(R.id.more_gateway).setAlpha(0.5F);
                    }
                }

                detail = (TextView) parent.findViewById(R.id.setup_beacon_detail);
                if (detail != null) {
                    veldenia.ambi.model.NetworkSettings beaconConfig = network != null ? network.getBeaconConfig() : null;
                    veldenia.ambi.model.Beacon beaconState = beaconConfig != null ? beaconConfig.getBeacon() : null;
                    // Shows enabled only when a beacon config exists, it has a beacon, and that
                    // beacon is enabled; any missing piece shows disabled.
                    detail.setText(beaconState != null && beaconState.isEnabled() ? R.string.btn_enabled : R.string.btn_disabled);
                }
            }

            if (pairingDetail != null) {
                // A missing Bluetooth connector is shown as a count of 0.
                pairingDetail.setText(veldenia.ambi.util.UiUtils.formatCount(getCasa(), getCasa().getBluetoothConnector() != null ? getCasa().getBluetoothConnector().countActive() : 0));
            }

            if (upgradeDetail != null) {
                upgradeDetail.setText(veldenia.ambi.util.UiUtils.formatCount(getCasa(), countUpgradableDevices()));
            }
        }

    }

    @Override
    public void onDeviceFound(veldenia.ambi.connection.GatewayInfo connection) {
        refreshViews();
    }

    @Override
    public void onDeviceLost(veldenia.ambi.connection.GatewayInfo connection) {
        refreshViews();
    }

    @Override
    public void onDeviceIgnoreChanged(veldenia.ambi.connection.GatewayInfo connection) {
        refreshViews();
    }

    @Override
    public void onUnitChanged(veldenia.ambi.model.Unit unit) {
        refreshViews();
    }

    @Override
    public void onUnitRemoved(veldenia.ambi.model.Unit unit) {
        refreshViews();
    }

    @Override
    public void onNetworkOnlineChanged(veldenia.ambi.model.Network2 net) {
        refreshViews();
    }

    @Override
    public void onNetworkChanged(veldenia.ambi.model.Network2 net) {
        refreshViews();
    }

    private void addUpgradedDevices() {
        List devices = findUpgradableDevices();
        // With no upgradable devices, no dialog is shown.
        if (devices.size() > 0) {
            android.view.View actContent = getCasa().getLayoutInflater().inflate(R.layout.dialog_activity, null);
            AddUpgradeCancelListener listener = new AddUpgradeCancelListener(this,devices);

            // The progress message starts at 0 of the number of devices found, for example 0 of 3.
            String message = UiUtils.formatString(getCasa(), R.string.more_network_setup_adding_devices, new Object[]{0, devices.size()});
            AlertDialog.Builder dialogBuilder =
                    UiUtils.createDialogBuilder(getCasa(),
                            -1, null,-1,
                            message,
                            -1,null,
                            R.string.btn_cancel,listener);
            dialogBuilder.setView(actContent);
            veldenia.ambi.util.UiUtils.DialogHandle dialogHandle = veldenia.ambi.util.UiUtils.showDialog(getCasa(), "AddUpgradedDevices", dialogBuilder, false);

            // total is fixed at the starting count, whatever later happens to the list.
            connectDevices(devices, devices.size(), dialogHandle);
        }
    }

    // Pairs the first device of the list; devices without a matching network unit are skipped
    void connectDevices(final List<veldenia.ambi.gateway.bluetooth.auth.BluetoothUnit> units, final int total, final veldenia.ambi.util.UiUtils.DialogHandle dialogHandle) {
        // An empty list ends the run: the dialog is dismissed and the page is removed from
        // navigation.
        if (units.size() > 0) {
            veldenia.ambi.gateway.bluetooth.auth.BluetoothUnit unit = units.get(0);
            Unit vcUnit = network.findUnit(unit.getGatewayModel());
            if (vcUnit != null) {
                // What happens after pairing is left to DeviceAddCallback, which receives the same
                // list, dialog, total and this unit.
                unit.pairUnit(vcUnit, true, new DeviceAddCallback(this,units,dialogHandle,total,unit));
            } else {
                // Removes the skipped device from the caller's list and recurses, so each run of
                // skipped devices adds one call per device.
                units.remove(0);
                connectDevices(units, total, dialogHandle);
            }
        } else {
            dialogHandle.dismiss();
            removeFromNavigation();
        }

    }

    @Override
    public String toString() {
        // This text appears in the log line written by createChildView.
        return "NetworkSetupPage: ";
    }
}
