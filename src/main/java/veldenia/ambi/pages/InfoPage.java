/*
 * Shows a device as a list of label and value rows, each of which can carry an arrow or a check
 * mark and a click callback. Rows live in parameters as five-element arrays: field key, display
 * value, label, ResultListener callback and Integer flags. setDevice stores the device and clears
 * the rows. The next onSetup finds the list empty, rebuilds it through registerFragment and
 * updateWindowBackground, and then inflates one view per row in list order. addRow updates the row
 * with the same field or appends a new one, and onClick runs a row's callback with true.
 */
package veldenia.ambi.pages;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import veldenia.ambi.connection.GatewayInfo;
import veldenia.ambi.gateway.bluetooth.BluetoothGatewayDevice;
import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.model.MacAddress;
import veldenia.ambi.model.DeviceProperties;
import veldenia.ambi.model.Fixture;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Unit;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Base class for parameter lists
 */
public class InfoPage extends PopupFragment implements View.OnClickListener {

    /**
     * The order of first insertion is the display order; the views are rebuilt from this list only
     * in onSetup.
     */
    protected final List<Object[]> parameters = new ArrayList<>();
    /**
     * Once set, scheduleRefresh ignores further calls; nothing in this class clears it.
     */
    protected boolean refreshScheduled;
    protected String title;
    private GatewayInfo device;

    @Override
    void onSetup() {
        // Rows are built only when the list is empty, so after setDevice clears them the device
        // rows are rebuilt, while a page that already has rows keeps them.
        if (parameters.size() == 0)
            registerFragment();

        
        View list = null;
        ScrollView sl = (ScrollView) getView();
        if (sl != null) {
            // The first child of the root ScrollView holds the parameter_list container.
            list = sl.getChildAt(0);
        }
        if (list != null) {
            LinearLayout l = (LinearLayout) list.findViewById(R.id.parameter_list);
            // Old item views are removed so that repeated setups don't duplicate rows.
            l.removeAllViews();

            for (Object[] i : parameters) {
                View r = getCasa().getLayoutInflater().inflate(R.layout.parameter_list_item, null);
                TextView t1 = (TextView) r.findViewById(R.id.parameter_item_label);
                TextView t2 = (TextView) r.findViewById(R.id.parameter_item_value);
                t1.setText((CharSequence) i[2]);
                t2.setText((CharSequence) i[1]);
                // Flag value 2 shows an arrow; otherwise 8 shows a check mark; otherwise no icon
                // is shown. Value 1 makes the row clickable even without a callback. For example,
                // flags 10 show only the arrow, because 2 is tested first.
                int flags = (Integer) i[4];
                // The row array itself is the tag, which onClick reads back.
                r.setTag(i);

                // mutate gives each row its own drawable state instead of a shared cached
                // instance.
                Drawable arrow = UiUtils.getDrawable(getCasa(), R.drawable.icon_arrow).mutate();
                Drawable checked = UiUtils.getDrawable(getCasa(), R.drawable.icon_checked).mutate();

                if ((flags & 2) != 0) {
                    t2.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arrow, null);
                } else if ((flags & 8) != 0) {
                    t2.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, checked, null);
                } else {
                    t2.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                    // With no trailing icon, the value's end padding is set to the row's end
                    // padding.
                    t2.setPaddingRelative(t2.getPaddingStart(), t2.getPaddingTop(), ((View) t2.getParent()).getPaddingEnd(), t2.getPaddingBottom());
                }

                if (i[3] != null || (flags & 1) != 0) {
                    r.setOnClickListener(this);
                }
                l.addView(r);
            }
        }
    }

    /**
     * Add rows describing the device
     */
    protected void updateWindowBackground() {
        if (device == null)
            return;
        // Each value comes from the device first and falls back to its unit when the device has
        // none.
        Unit network = device.getNetwork();
        String name = network != null ? network.name() : null;
        addRow("Unit name", name != null ? name : device.name());
        if (network != null && !network.isOnline())
            addRow("Unit status", "OFFLINE");

        Fixture fixture = device.getScene() != null ? device.getScene() : (network != null ? network.getFixture() : null);
        Network2 owner = device.getNetworkInfo() != null ? device.getNetworkInfo() : (network != null ? network.getOwner() : null);
        // For example, a unit count of 0 with a unit whose device id is 7 gives Unit ID "7"; with
        // no unit, the value is 0.
        int id = device.getUnitCount() != 0 ? device.getUnitCount() : (network != null) ? network.getDeviceId() : 0;
        // Locale.US keeps the digits ASCII whatever the device locale is; a missing fixture shows
        // 0.
        addRow("Fixture ID", String.format(Locale.US, "%d", fixture != null ? fixture.getId() : 0));
        addRow("Fixture mode", fixture != null ? fixture.getMode() : null);
        addRow("Model", fixture != null ? fixture.getModel() : null);
        addRow("Vendor", fixture != null ? fixture.getVendor() : null);
        addRow("Network ID", owner != null ? owner.getUuidValue() : null);
        addRow("Unit ID", "" + id);

        // The version rows appear only for positive values and are formatted by
        // UiUtils.formatVersion.
        if (device.getErrorCount() > 0) {
            addRow("Firmware", UiUtils.formatVersion(device.getErrorCount()));
        }
        if (device.getRssi() > 0) {
            addRow("Vendor firmware", UiUtils.formatVersion(device.getRssi()));
        }
        if (device.getStatus() > 0) {
            addRow("Addon firmware", UiUtils.formatVersion(device.getStatus()));
            addRow("Addon type", fixture != null ? fixture.getAddonType() : null);
        }

        // A zero reading gives a null value rather than leaving out the row.
        addRow("RSSI", device.getFirmwareVersion() != 0 ? device.getFirmwareVersion() + " dBm" : null);
        if (device.isConnected()) {
            BluetoothGatewayDevice gateway = (BluetoothGatewayDevice) device;
            // The signature is formatted as at least two uppercase hex digits, so 10 gives 0x0A.
            addRow("Unit condition code", String.format(Locale.US, "0x%02X", gateway.getSignature()));
            addRow("Protocol", "" + gateway.getProtocolVersion());
            addRow("CPU", "" + device.getCpuType());
        }
    }

    protected void registerFragment() {
        // Unit Address is added before the device rows, so it is listed first.
        MacAddress address = device != null ? device.getGatewayModel() : null;
        addRow("Unit Address", address != null ? address.toHex() : null);
        updateWindowBackground();
    }

    void scheduleRefresh() {
        if (refreshScheduled)
            return;

        refreshScheduled = true;
        // Posted after 300 ms; further calls in between fold into this one post.
        UiUtils.postDelayed(getCasa(), new PendingRefreshRunnable(this), 300);
    }

    /**
     * Add or update row, label looked up from the field name.
     * 
     * @param field Property field, no rows added if empty
     * @param value Property value
     */
    void addRow(String field, Object value) {
        // The label comes from DeviceProperties. Calls with a String value pick the (String,
        // String) overload at compile time instead, which skips this lookup.
        String label = DeviceProperties.labelFor(field);
        addRow(field, label, value);
    }

    /**
     * Add or update row, label looked up from the field name.
     * 
     * @param field Field name
     * @param value Field value
     * @param flag Row flags
     * @param callback Called when user clicks on field
     */
    void addRow(String field, Object value, int flag, ResultListener callback) {
        String label = DeviceProperties.labelFor(field);
        addRow(field, label, value, flag, callback);
    }

    /**
     * The field text is also used as the label. Java chooses this overload over addRow(String,
     * Object) whenever the value is a String.
     */
    protected void addRow(String label, String value) {
        addRow(label, label, value);
    }

    /**
     * Add or update row.
     * 
     * @param field Field name
     * @param label Optional row label, if null old value is kept.
     * @param value Field value
     */
    void addRow(String field, String label, Object value) {
        addRow(field, label, value, 0, null);
    }

    /**
     * Add or update row.
     * 
     * @param field Field name
     * @param label Optional row label, if null old value is kept.
     * @param value Field value
     * @param flag Row flags
     * @param callback Called when user clicks on field
     */
    void addRow(String field, String label, Object value, int flag, ResultListener callback) {
        // Empty field names are ignored, so no row is created or changed.
        if (!UiUtils.hasText(field))
            return;

        Object[] row = findRow(field);
        if (row != null) {
            // An existing row always gets the new value, but a null label keeps the old label.
            row[1] = UiUtils.toDisplayString(value);
            if (label != null)
                row[2] = label;
        } else {
            row = createRow(value, label != null ? label : field, field);
        }

        // Zero never overwrites the flags, so flags can be set but not cleared here; likewise, a
        // null callback keeps the old callback.
        if (flag != 0)
            row[4] = flag;

        if (callback != null)
            row[3] = callback;
    }

    /**
     * Add new row
     * 
     * @param field Field name
     * @param label Row label
     * @param value Field value
     * @return New row, or null if field is empty.
     */
    protected Object[] createRow(Object value, String label, String field) {
        if (!UiUtils.hasText(field))
            return null;
        // Index 0 holds the field, 1 the display string, 2 the label, 3 the callback and 4 the
        // Integer flags, starting at 0; the row is appended at the end.
        Object[] row = new Object[5];
        row[0] = field;
        row[2] = label;
        row[1] = UiUtils.toDisplayString(value);
        row[4] = 0;
        parameters.add(row);
        return row;
    }

    /**
     * Remove parameter.
     */
    void removeRow(String field) {
        Object[] row = findRow(field);
        if (row != null) {
            // Only the first matching row is removed, and the visible list changes only when
            // onSetup runs again.
            parameters.remove(row);
        }
    }

    /**
     * Set info for page
     * 
     * @param device Target device
     */
    public void setDevice(GatewayInfo device) {
        // A null device is ignored, leaving the previous device and rows in place.
        if (device == null)
            return;
        CasaLog.info(this + " init: device=" + device);
        this.device = device;
        parameters.clear();
        title = this.device.name();
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CasaLog.info(this + "onCreateView");
        return inflater.inflate(R.layout.parameter_list, container, false);
    }

    @Override
    public boolean updateNavigation(boolean enforce) {
        if (super.updateNavigation(enforce)) {
            PageActionBar bar = getActionBarHelper();
            if (bar != null) {
                bar.setTitleText(title);
                bar.clearAll(false);
                bar.setLeft(UiUtils.getString(getCasa(), R.string.btn_back), "back", UiUtils.getDrawable(getCasa(), R.drawable.icon_back), this, true);
            }
            return true;
        }
        return false;
    }

    Object[] findRow(String field) {
        for (Object[] it : parameters) {
            // A linear scan returns the first row whose key matches according to UiUtils.matches.
            if (UiUtils.matches(it[0], field))
                return it;
        }
        return null;
    }

    @Override
    public void onClick(View view) {
        CasaLog.info(this + "onClick " + view);
        if (view.getTag() == "back") {
            UiUtils.navigateBack(getCasa(), getParentPopup(), this);
            return;
        }
        // Only rows with a callback react; rows that are clickable through flag 1 but have no
        // callback do nothing here.
        if (view.getTag() instanceof Object[]) {
            Object[] tag = (Object[]) view.getTag();
            ResultListener callback = (ResultListener) tag[3];
            if (callback != null)
                callback.onResult(true);
        }
    }

    @Override
    public String toString() {
        // Used as the prefix in this page's log lines.
        return "InfoPage(" + device + "): ";
    }
}
