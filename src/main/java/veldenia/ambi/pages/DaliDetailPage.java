package veldenia.ambi.pages;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.Locale;
import java.util.Map;

import veldenia.ambi.connection.GatewayManager;
import veldenia.ambi.dali.DaliDevice;
import veldenia.ambi.dali.DaliDevice.DaliListener;
import veldenia.ambi.dali.DaliDevice.DaliOperations;
import veldenia.ambi.dali.DaliProcessor;
import veldenia.ambi.dali.DaliVendorTable;
import veldenia.ambi.model.DeviceProperties;
import veldenia.ambi.model.MacAddress;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Unit;
import veldenia.ambi.model.UnitDetails;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

public class DaliDetailPage extends InfoPage implements DaliListener {
    private DetailMode mode;
    Unit unit;
    DaliProcessor controller;
    DaliDevice daliDevice;
    private String deviceType;
    Drawable syncDrawable;
    boolean syncing;

    private void showRescanDialog() {
        UiUtils.showConfirmation(this.getCasa(), "DALIRescan", "DALI scan", "Rescanning of DALI devices is needed.", R.string.btn_ok, new ResetDialogListener(this), R.string.btn_no, null);
    }

    // Requests the status of every DALI address (0..63) that has extended info
    private void pollDaliStatus() {
        int i = 0;

        while (i <= 63) {
            if (DaliDevice.hasExtendedInfo(this.unit, i)) {
                this.onProperty(DaliDevice.getOrCreate(this.unit, i, true), "status", null);
            }

            ++i;
        }

    }

    private void refreshUnitState() {
        if (this.unit != null) {
            UnitDetails details = this.unit.getDetails();

            if (details != null) {
                Unit unit = this.unit;

                if (unit.isOnline() && details.isPersistent()) {
                    UiUtils.runDelayed(this.getCasa(), new DaliCommitRunnable(this, details, unit), 5000);
                }

                if (details.isModified()) {
                    this.unit.notifyStateChanged();
                    details.consumeModified();
                }

            }
        }
    }

    private void showDaliDeviceInfo(DaliDevice dev) {
        if (dev != null) {
            this.addRow("address", Integer.valueOf(dev.getIndex()));
            byte val = 0;

            Map statbank = dev.getExtraMap();
            Object statusValue;

            if (statbank != null) {
                statusValue = statbank.get("status");
            } else {
                statusValue = null;
            }

            byte[] statbytes = statusValue instanceof byte[] ? (byte[]) statusValue : null;

            if (statbytes != null && statbytes.length > 0) {
                val = statbytes[0];
            }

            this.addRow("status", "DALI status", (Object) String.format(Locale.US, "0x%02X %s", Integer.valueOf(val & 0xFF), DaliDevice.failureStatusText(val)));
            this.addRow("GTIN", Long.valueOf(dev.getSerial()), 0, new BluetoothAccessCallback(this, dev));
            this.addRow("serial", (Object) DaliDevice.formatCount(dev.getUniqueId()));
            this.addRow("ODM", dev.getOdm(), 1, null);
            statbank = dev.getDetailsMap();
            this.addRow("model", statbank != null ? statbank.get("model") : null);
            this.addRow("device_type", (Object) dev.getDeviceType());
            this.addRow("fw_version", (Object) dev.getFirmwareVersion());
            this.addRow("hw_version", (Object) dev.getHardwareVersion());
            this.addRow("manufacture_date", (Object) dev.getManufactureDate());
        }
    }

    private void showDexalDetails(DaliDevice dev) {
        if (dev != null) {
            this.title = "OSRAM DEXAL data";
            DeviceProperties.ChannelIndices ci = dev.getDetails().fixtures;
            DeviceProperties.SlotIndices si = dev.getDetails().slots;
            DeviceProperties.OpticalIndices oi = dev.getDetails().accessControl;

            this.onPropertyWithType(dev, "lamp_time", Integer.valueOf(si.lampTime), "Lamp operation time");
            this.onPropertyWithType(dev, "temperature", Integer.valueOf(ci.temperature), "Case Temperature, C\u00b0");
            this.onPropertyWithType(dev, "temperature_max", Integer.valueOf(ci.temperatureMax), "Case Temperature (Max), C\u00b0");
            this.onPropertyWithType(dev, "output_power", Integer.valueOf(oi.outputPower), "Power Consumption");
            this.onProperty(dev, "energy_total", Integer.valueOf(oi.energyTotal));
            this.onProperty(dev, "energy_resettable", Integer.valueOf(oi.energyResettable));
        }
    }

    void updateDaliRange(int startAddr) {
        if (this.unit != null) {
            UnitDetails details = this.unit.getDetails();

            if (details != null) {
                int addr = startAddr;

                while (addr <= 63) {
                    String key = DaliDevice.addressKey(addr);

                    if (this.unit.isOnline() && details.get2(key) != null) {
                        DaliDevice.clear(this.unit, addr);
                    }

                    this.removeRow(DaliDevice.addressKey(addr));
                    ++addr;
                }
            }
        }
    }

    void updateDaliRange(DaliDevice dev) {
        if (dev != null) {
            long serial = dev.getSerial();

            this.onProperty(dev, "GTIN", Long.valueOf(serial));
            Map<String, String> props = DaliVendorTable.getDeviceInfo(serial);
            for (String key : props.keySet()) {
                this.onProperty(dev, key, (Object) props.get(key));
            }
        }
    }

    private void refreshDetails(int address) {
        this.scheduleRefresh();
    }

    void openDiagnostics(DaliDevice dev) {
        this.controller.stop();
        ((DaliDetailPage) this.getCasa().getUi().showPage("DiagnosticsPage", DaliDetailPage.class, true, true, this.getParentPopup(), null, null))
            .showDaliDevice(DetailMode.DetailView_DALI, dev.getUnit(), dev.getDeviceType(), dev);
    }

    void setSyncing(boolean value) {
        if (this.syncing != value) {
            this.syncing = value;

            if (this.syncDrawable != null) {
                UiUtils.runDelayed(this.getCasa(), new DrawableAlphaRunnable(this), 0);
            }

        }
    }

    @Override
    void onSetup() {
        this.setSyncing(false);
        super.onSetup();
        this.refreshScheduled = false;
    }

    @Override
    protected void registerFragment() {
        switch (this.mode) {
            case DetailView_DALI: {
                DaliDevice dd = this.daliDevice;
                String dt = this.deviceType;

                if (dd != null) {
                    this.showDaliDeviceInfo(dd);

                    if (dt != null && dt.contains(":DEXAL:")) {
                        this.showDexalDetails(dd);
                    }

                    CasaLog.info("Extra details for device type: " + dt);
                    DaliOperations proxy = dd.getOps();

                    if (proxy != null) {
                        this.setSyncing(true);
                        proxy.setListener(this);
                        proxy.readMemBanks(null);
                        proxy.readOperatingStats(null);
                        proxy.readFailureStatus(null);
                        proxy.complete(null);
                    } else {
                        this.setSyncing(false);
                    }

                }
            }
            break;
            default:
                MacAddress address = this.unit.getAddress();
                this.addRow("Unit Address", address != null ? address.toHex() : null);
                UnitDetails details = this.unit.getDetails();

                if (details != null) {
                    details.ensureLoaded(true);
                }

                this.updateWindowBackground();
                Network2 owner = this.unit.getOwner();

                if (this.unit.isOnline() && owner != null && owner.isManager()) {
                    this.setSyncing(true);
                    this.controller.start(this.unit);
                }

                this.pollDaliStatus();
        }

    }

    @Override
    public void onChanged(DaliDevice dev) {
        this.scheduleRefresh();
    }

    @Override
    public void onMemBank(DaliDevice dev, int bankNum, byte[] data) {
        if (dev != null) {
            if (bankNum != 0) {
                dev.writeMemBank(bankNum, data);
            } else {
                long oldGtin = dev.getUniqueId();
                long oldSer = dev.getSerial();
                dev.writeMemBank(bankNum, data);
                long gtin = dev.getUniqueId();

                if (oldGtin != 0 && oldGtin != gtin || oldSer != 0 && oldSer != dev.getSerial()) {
                    CasaLog.info("Change of driver detected (?) serial has changed");
                    this.showRescanDialog();
                    this.controller.setCacheEnabled(false);
                    dev.eraseDetails();
                    dev.writeMemBank(bankNum, data);
                }

                this.onProperty(dev, "serial", (Object) DaliDevice.formatCount(gtin));
                this.updateDaliRange(dev);

                if (this.mode == DetailMode.DetailView_UnitInfo) {
                    Map rdbank = dev.getExtraMap();
                    this.onProperty(dev, "status", rdbank != null ? rdbank.get("status") : null);
                }
            }

            if (this.mode == DetailMode.DetailView_DALI && bankNum == 0) {
                this.onChanged(dev);
            } else {
                this.refreshDetails(dev.getIndex());
            }

        }
    }

    @Override
    public void onProperty(DaliDevice dev, String key, Object value) {
        this.onPropertyWithType(dev, key, value, null);
    }

    @Override
    public void onPropertyWithType(DaliDevice dev, String key, Object value, String type) {
        CasaLog.info("dataUpdate: " + key + " = " + value);
        if (key != null && dev != null) {
            int index = dev.getIndex();
            String id = key;

            if (this.mode == DetailMode.DetailView_UnitInfo) {
                id = "A" + index + ": " + key;
            }

            boolean isSelected = this.mode == DetailMode.DetailView_DALI && (this.daliDevice == null || this.daliDevice.getIndex() == dev.getIndex()) ? true : false;
            String refreshId = null;
            Object dtCopy = value;

            // Merge device types
            if (key.equals("device_type") && value != null) {
                String existing = dev.getDeviceType() != null ? dev.getDeviceType() : "";

                if (!existing.contains(":" + value + ":")) {
                    if (!existing.endsWith(":")) {
                        existing += ":";
                    }

                    dtCopy = existing + value + ":";
                    CasaLog.info("New DT-string is " + dtCopy);
                } else {
                    dtCopy = existing;
                }
            }

            if (UiUtils.objectsEqual(key, "status")) {
                id = dev.getKey();
                this.addRow(id, "DALI A" + index + ": " + dev.getDisplayName(), dtCopy != null ? dtCopy : "", 2, new ConnectResultCallback(this, dev));
                isSelected = false;
            } else if (UiUtils.objectsEqual(key, "noaddr_gear")) {
                if (dtCopy != null) {
                    this.addRow(id, "Unaddressed gear present", dtCopy, 0, null);
                } else {
                    this.removeRow(id);
                }

                refreshId = "DALI";
                isSelected = false;
            }

            if (UiUtils.objectsEqual(key, "err")) {
                Network2 owner = null;
                Unit unit = this.unit;

                if (unit == null) {
                    if (this.daliDevice != null && this.daliDevice.getUnit() != null) {
                        unit = this.daliDevice.getUnit();
                        owner = unit.getOwner();
                    }
                } else {
                    owner = unit.getOwner();
                }

                GatewayManager gw = null;
                if (owner != null) {
                    gw = owner.getGatewayManager();
                }

                Object remote = null;
                if (gw != null) {
                    remote = gw.getRemoteGateway();
                }

                // The read error is only shown when no remote gateway is in use
                if (remote == null) {
                    this.addRow(id, "DALI Read Error, address", dtCopy);
                }

            } else {

                String statval = null;

                if (dtCopy == null) {
                    statval = "n/a";
                }

                if (isSelected) {
                    if (statval == null) {
                        if (key.equals("energy_total")) {
                            statval = String.format(Locale.US, "%.2f kWh", (double) ((Integer) dtCopy) / 1000.0D);
                        } else if (key.equals("energy_resettable")) {
                            statval = String.format(Locale.US, "%.3f Wh", (double) ((Integer) dtCopy) / 1000.0D);
                        } else if (key.endsWith("_time")) {
                            statval = DaliDevice.formatDuration((long) ((Integer) dtCopy));
                        } else if (key.endsWith("_power")) {
                            statval = String.format(Locale.US, "%.1f W", (double) ((Integer) dtCopy) / 1000.0D);
                        } else if (key.endsWith("_voltage")) {
                            statval = String.format(Locale.US, "%.1f V", (double) ((Integer) dtCopy) / 10.0D);
                        } else if (key.endsWith("_current")) {
                            int cur = ((Integer) dtCopy).intValue();
                            statval = String.format(Locale.US, "%d mA", new Object[]{cur});
                        } else if (key.endsWith("_p")) {
                            int intval = ((Integer) dtCopy).intValue();

                            if (intval < 254) {
                                statval = intval + "%";
                            }
                        } else if (!key.equals("failure_status") && !key.equals("lamp_failure_status")) {
                            if (key.equals("temperature") || key.equals("lamp_temperature")) {
                                int intval = ((Integer) dtCopy).intValue();

                                if (intval > -60 && intval <= 193) {
                                    statval = String.format(Locale.US, "%d C\u00b0", new Object[]{intval});
                                }
                            }
                        } else {
                            statval = UiUtils.formatBits(((Integer) dtCopy).intValue(), 8, false, '\u0000');
                        }
                    }

                    Object dispval = statval != null ? statval : String.valueOf(dtCopy);
                    String dispname = type != null ? type : DeviceProperties.labelFor(key);

                    this.addRow(id, dispname, dispval);
                }

                // Keys outside the known set are stored under the address key with a "~" suffix
                boolean isExt = !DeviceProperties.getLabel().containsKey(key);
                String groupTag = refreshId != null ? refreshId : DaliDevice.addressKey(index) + (isExt ? "~" : "");

                if (this.unit != null) {
                    this.unit.addDetail(groupTag, key, dtCopy);
                }

            }
        }
    }

    public void showUnit(DetailMode m, Unit unit) {
        if (unit != null) {
            super.setDevice(unit.getDevice());
            this.unit = unit;
            this.mode = m != null ? m : DetailMode.DetailView_UnitInfo;
            this.parameters.clear();
            this.title = this.unit.name();
            this.controller = new DaliProcessor(unit);
            this.controller.setListener(this);
            this.controller.setCacheEnabled(true);
            this.refreshScheduled = true;
            View dv = this.getCasa().getLayoutInflater().inflate(R.layout.syncfeedback, null);
            ProgressBar pb = (ProgressBar) dv.findViewById(R.id.sync_indicator);
            this.syncDrawable = pb.getIndeterminateDrawable();

            if (this.syncDrawable != null) {
                this.syncDrawable = this.syncDrawable.mutate();
            }

            this.setSyncing(false);
        }
    }

    public void showDaliDevice(DetailMode m, Unit unit, String deviceType, DaliDevice dev) {
        this.showUnit(m, unit);
        this.daliDevice = dev;
        this.deviceType = deviceType;
        this.title = "DALI details";
    }

    @Override
    public void onErased(DaliDevice dev) {
        this.setSyncing(false);
        String gateId = null;

        if (this.unit != null && this.unit.getFixture() != null) {
            gateId = this.unit.getFixture().getModel();
        }

        if (gateId != null && gateId.contains("DALI")) {
            this.onProperty(dev, "err", dev != null ? (Object) Integer.valueOf(dev.getIndex()) : "");
        }

        this.scheduleRefresh();
    }

    @Override
    public void onHide() {
        this.syncing = false;

        this.syncDrawable.setAlpha(0);

        if (this.getActionBarHelper() != null) {
            CasaLog.info("restoring actionbar");
            this.getCasa().getUi().recreateMenu();

            PopupFragment inst = this.getCasa().getUi().getCurrentPage();

            if (inst != null) {
                inst.updateNavigation(false);
            }
        }

        super.onHide();
    }

    @Override
    public void onUnitRemoved(Unit unit) {
        if (unit == this.unit && unit != null) {
            this.setSyncing(false);
            int lastAddr = this.controller.getLastAddress() + 1;

            if (unit.isOnline()) {
                this.updateDaliRange(lastAddr);
            }

            this.scheduleRefresh();

            if (this.controller.isCacheEnabled()) {
                this.controller.setMaxAddress(lastAddr);
                this.controller.setCacheEnabled(false);
                this.controller.start(unit);
            }

        }
    }

    @Override
    public boolean updateNavigation(boolean flag) {
        boolean result = super.updateNavigation(flag);

        if (result) {
            PageActionBar helper = this.getActionBarHelper();

            if (helper != null) {
                View vw = helper.getBar().getCustomView();
                ImageView iv = (ImageView) vw.findViewById(R.id.actionBarRightSecondImage);
                iv.setAdjustViewBounds(true);
                int p = Math.round(UiUtils.getResources(this.getCasa()).getDisplayMetrics().density * 12.0F);
                iv.setPadding(p, p, p, p);
                helper.setRightIcon("", "refresh", null, this, Boolean.valueOf(true));
                helper.setRightSecond("", "refresh", this.syncDrawable, this, Boolean.valueOf(false));

                if (iv.getAnimation() == null) {
                    Animation anim = AnimationUtils.loadAnimation(this.getCasa(), R.anim.rotate_gear_cw);
                    anim.setRepeatCount(-1);
                    iv.startAnimation(anim);
                }

            }
        }

        return result;
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();

        if (tag == "back") {
            if (this.daliDevice != null) {
                this.daliDevice.cancelOps();
            }

            if (this.mode == DetailMode.DetailView_UnitInfo) {
                this.controller.stop();
                this.refreshUnitState();
            }

            super.onClick(v);
        } else if (tag instanceof Object[]) {
            Object[] rowData = (Object[]) tag;
            int code = (Integer) rowData[4];

            if ((code & 1) != 0) {
                LayoutInflater inflater = this.getCasa().getLayoutInflater();
                View dv = inflater.inflate(R.layout.dialog_scene_name, null);
                EditText text = (EditText) dv.findViewById(R.id.scene_name);

                text.setHint("Device model");
                text.setText((CharSequence) rowData[1]);
                text.getBackground().setColorFilter(UiUtils.inputColorFilter);
                NameDialogConfirmListener listener = new NameDialogConfirmListener(this, rowData, text, v);
                androidx.appcompat.app.AlertDialog.Builder adb = UiUtils.createDialogBuilder(this.getCasa(), R.string.btn_edit, null, -1, (String) rowData[2], R.string.btn_ok, listener, R.string.btn_cancel, null);
                adb.setView(dv);
                adb.setNeutralButton(R.string.btn_reset, listener);
                UiUtils.showDialog(this.getCasa(), "edit", adb, true);
            } else {
                super.onClick(v);
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder().append("DiagnosticsPage(").append(this.mode).append(", ");
        Unit unit = this.unit;
        return builder.append(unit != null ? unit.name() : "null").append("): ").toString();
    }

    public static enum DetailMode {
        DetailView_UnitInfo,
        DetailView_DALI
    }

    private void onClickAsInfoPage(View view) {
        super.onClick(view);
    }
}
