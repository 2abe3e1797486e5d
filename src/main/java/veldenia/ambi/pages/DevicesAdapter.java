package veldenia.ambi.pages;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import veldenia.ambi.connection.GatewayInfo;
import veldenia.regent.R;

/**
 * Rows of NearbyDevicesPage's device list. Each device keeps its DeviceCell in the page's
 * deviceRows, so a row keeps its state (selection, animation) while the list is rebuilt.
 */
class DevicesAdapter extends BaseAdapter {
    final NearbyDevicesPage page;
    /**
     * Height of one row, measured once by ItemHeightMeasurer. 0 until then.
     */
    int itemHeight;
    private int sizedCount = -1;

    DevicesAdapter(NearbyDevicesPage page) {
        this.page = page;
    }

    @Override
    public int getCount() {
        // The list stays hidden, and so lays out no rows, until its height fits its rows: the
        // height is set again whenever the list finds another count.
        if (sizedCount != page.nearbyDevices.size()) {
            sizedCount = page.nearbyDevices.size();
            page.devicesList.post(new ItemHeightMeasurer(this));
        }
        return page.nearbyDevices.size();
    }

    @Override
    public Object getItem(int position) {
        return page.nearbyDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GatewayInfo device = page.nearbyDevices.get(position);
        DeviceCell row = page.findRow(device);
        if (row == null) {
            row = new DeviceCell(page.getCasa(), device, (ViewGroup) page.getCasa().getLayoutInflater().inflate(R.layout.item, parent, false));
            page.deviceRows.add(row);
        } else if (row.getDevice() != device) {
            row.setDevice(device, true);
        }
        if (page.controller != null) row.applyAddressMatch(page.controller);
        return row.getContainer();
    }
}
