package veldenia.ambi.pages;

import veldenia.ambi.connection.GatewayInfo;

import java.util.Comparator;

/**
 * Orders devices by signal strength, strongest first, so the nearest device leads. For example
 * RSSI -45 comes before -70.
 */
class DescendingValueComparator implements Comparator<GatewayInfo> {
    @Override
    public int compare(GatewayInfo device, GatewayInfo device2) {
        return device2.getRssi() - device.getRssi();
    }
}
