/*
 * Lists the beacon transmit power steps, each with a range label and a dBm label looked up by the
 * constant's position.
 */
package veldenia.ambi.model;

public enum BeaconTxPower {
        BeaconTxPowerUndefined,
        BeaconTxPowerPos4dBm,
        BeaconTxPower0dBm,
        BeaconTxPowerNeg4dBm,
        BeaconTxPowerNeg8dBm,
        BeaconTxPowerNeg12dBm,
        BeaconTxPowerNeg16dBm,
        BeaconTxPowerNeg20dBm,
        BeaconTxPowerNeg30dBm;

    /**
     * Both arrays must keep one entry per constant in enum order. Undefined, at index 0, reuses
     * the +4 dBm labels, and BeaconTxPower0dBm describes itself as "35m (0dBM)".
     */
    final static String[] ranges = new String[]{"45m", "45m", "35m", "30m",
            "25m", "20m", "15m", "8m", "2m"};
    final static String[] dbmLabels = new String[]{"+4dBM", "+4dBM", "0dBM",
            "-4dBM", "-8dBM", "-12dBM", "-16dBM", "-20dBM", "-30dBM"};

    public String getDbmLabel() {
        return dbmLabels[ordinal()];
    }

    public String getRangeLabel() {
        return ranges[ordinal()];
    }

    public String describe() {
        return String.format("%s (%s)", getRangeLabel(), getDbmLabel());
    }
}
