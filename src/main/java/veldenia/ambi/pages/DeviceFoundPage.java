package veldenia.ambi.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import veldenia.ambi.connection.GatewayInfo;
import veldenia.ambi.model.AccessRole;
import veldenia.ambi.model.FirmwareGrade;
import veldenia.ambi.model.Network2;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Opened by UI when new devices are found nearby. It lists them and offers the networks they can
 * join; after a network is picked and admin access granted, the compatible devices are paired to
 * it one after the other.
 */
public class DeviceFoundPage extends PopupFragment implements Runnable {

    /**
     * The found devices, refreshed from UI's notified devices until pairing starts.
     */
    List<GatewayInfo> foundDevices = new ArrayList<>();
    /**
     * The devices to pair to targetNetwork, and the index of the next one.
     */
    final List<GatewayInfo> pendingDevices = new ArrayList<>();
    int foundIndex;
    Network2 targetNetwork;
    /**
     * The firmware grade all found devices share, or null when they differ. Only networks of that
     * grade are offered.
     */
    FirmwareGrade commonSite;

    private final List<GatewayInfo> pairedDevices = new ArrayList<>();
    private Timer refreshTimer;
    private TextView titleView;
    private ViewGroup deviceList;
    private View selectButton;

    @Override
    View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.device_found_page, container, false);
        titleView = view.findViewById(R.id.found_title);
        deviceList = view.findViewById(R.id.found_devices);
        selectButton = view.findViewById(R.id.found_select);
        selectButton.setOnClickListener(this);
        return view;
    }

    @Override
    void onSetup() {
        run();
        if (refreshTimer == null) {
            refreshTimer = new Timer();
            refreshTimer.schedule(new RunOnUiTask(this), 1000, 1000);
        }
    }

    @Override
    public void onHide() {
        super.onHide();
        stopRefresh();
    }

    @Override
    public boolean updateNavigation(boolean forward) {
        if (super.updateNavigation(forward)) {
            PageActionBar bar = getActionBarHelper();
            if (bar != null) {
                bar.setTitleText(UiUtils.getString(getCasa(), R.string.devices_title));
                bar.setLeft(UiUtils.getString(getCasa(), R.string.btn_back), "back",
                        UiUtils.getDrawable(getCasa(), R.drawable.icon_back), this, true);
            }
            return true;
        }
        return false;
    }

    /**
     * Refreshes the device rows from the devices UI has been notified of, until pairing starts.
     */
    @Override
    public void run() {
        if (targetNetwork != null || deviceList == null) {
            return;
        }
        foundDevices = getCasa().getUi().getNotifiedDevices();
        commonSite = null;
        for (int i = 0; i < foundDevices.size(); i++) {
            FirmwareGrade grade = foundDevices.get(i).getCompatibility();
            if (i == 0) {
                commonSite = grade;
            } else if (grade != commonSite) {
                commonSite = null;
                break;
            }
        }
        if (deviceList.getChildCount() != foundDevices.size()) {
            deviceList.removeAllViews();
            for (GatewayInfo device : foundDevices) {
                ViewGroup row = (ViewGroup) getCasa().getLayoutInflater().inflate(R.layout.item, deviceList, false);
                new DeviceCell(getCasa(), device, row);
                deviceList.addView(row);
            }
        }
        titleView.setText(UiUtils.formatString(getCasa(), R.string.pairing_title, foundDevices.size()));
    }

    void stopRefresh() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    void setSelectEnabled(boolean enabled) {
        if (selectButton != null) {
            selectButton.setEnabled(enabled);
        }
    }

    private DeviceCell findCell(GatewayInfo device) {
        for (int i = 0; i < deviceList.getChildCount(); i++) {
            DeviceCell cell = DeviceCell.cellOf(deviceList.getChildAt(i));
            if (cell != null && cell.getDevice() == device) {
                return cell;
            }
        }
        return null;
    }

    /**
     * Pairs the next pending device to the target network. When none is left, the page closes
     * and the network opens if any device joined it.
     */
    void addNextDevice() {
        if (foundIndex < pendingDevices.size()) {
            GatewayInfo device = pendingDevices.get(foundIndex++);
            DeviceCell cell = findCell(device);
            if (cell != null) {
                cell.startAnimation();
            }
            CasaLog.info(this + " pairing " + device + " to " + targetNetwork);
            getCasa().getBluetoothConnector().sendNetworkAssignment(device, targetNetwork, null, true, new PairingResultHandler(this, cell, device));
            return;
        }
        UiUtils.navigateBack(getCasa(), getParentPopup(), this);
        getCasa().getUi().resetAfterNavigation();
        if (!pairedDevices.isEmpty()) {
            getCasa().getUi().openNetwork(targetNetwork, true);
        }
    }

    void onPaired(GatewayInfo device) {
        pairedDevices.add(device);
    }

    /**
     * True while the found devices are being paired.
     */
    boolean updateWindowBackground() {
        return targetNetwork != null;
    }

    @Override
    public void onClick(View v) {
        if (v == selectButton) {
            NetworkListPage networks = (NetworkListPage) getCasa().getUi().showPage("showNetworks", NetworkListPage.class, true, true, this, v, PopupFragment.createRect(400, 600));
            networks.setup(UiUtils.getString(getCasa(), R.string.found_selectNetwork), new FilteredClickListener(this, new ModelFilter(this)));
        } else if (v.getTag() instanceof Network2) {
            // A picked network closes the list; pairing starts once admin access is granted.
            UiUtils.popPage(getCasa(), getParentPopup(), this);
            Network2 network = (Network2) v.getTag();
            network.requestAccess(AccessRole.RoleAdmin, new BluetoothScanCallback(this, network));
        } else if ("back".equals(v.getTag())) {
            stopRefresh();
            UiUtils.navigateBack(getCasa(), getParentPopup(), this);
            getCasa().getUi().resetAfterNavigation();
        }
    }

    @Override
    public String toString() {
        return "DeviceFoundPage: ";
    }
}
