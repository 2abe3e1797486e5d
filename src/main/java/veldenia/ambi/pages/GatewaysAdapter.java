package veldenia.ambi.pages;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import veldenia.ambi.gateway.hue.HueGateway;
import veldenia.regent.R;

/**
 * Rows of NearbyDevicesPage's Hue gateway list, kept in the page's gatewayRows.
 */
class GatewaysAdapter extends BaseAdapter {
    final NearbyDevicesPage page;
    /**
     * Height of one row, measured once by UiPollRunnable. 0 until then.
     */
    int height;
    private int sizedCount = -1;

    GatewaysAdapter(NearbyDevicesPage page) {
        this.page = page;
    }

    @Override
    public int getCount() {
        // The list stays hidden until UiPollRunnable sizes it to its rows. A hidden list never
        // asks for a row, so the sizing starts here, where setAdapter reads the count.
        if (sizedCount != page.nearbyGateways.size()) {
            sizedCount = page.nearbyGateways.size();
            page.gatewaysList.post(new UiPollRunnable(this));
        }
        return page.nearbyGateways.size();
    }

    @Override
    public Object getItem(int position) {
        return page.nearbyGateways.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HueGateway gateway = page.nearbyGateways.get(position);
        LampViewHolder row = page.findGatewayRow(gateway);
        if (row == null) {
            row = new LampViewHolder(page.getCasa(), gateway, (ViewGroup) page.getCasa().getLayoutInflater().inflate(R.layout.item, parent, false));
            page.gatewayRows.add(row);
        }
        return row.getRoot();
    }
}
