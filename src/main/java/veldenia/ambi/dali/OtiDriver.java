/*
 * Driver for DALI gear matched through a fixed identity table. start builds a DaliRequest for the
 * gear's address, queues three read-with-response commands handled by SettingsReader,
 * DimmingReader and LimitsReader, and starts it, with DeviceCallback receiving the result.
 * reportStatus pushes the cached lamp, temperature and energy properties to the listener and then
 * signals onChanged. The failure-status, memory-bank and completion operations do no bus work and
 * only post their Runnable.
 */
package veldenia.ambi.dali;

import veldenia.ambi.gateway.bluetooth.DaliRequest;
import veldenia.ambi.model.DeviceProperties;
import veldenia.ambi.util.UiUtils;

public class OtiDriver implements DaliDevice.DaliOperations {
    /**
     * Identity table searched by findModel, which matches on the exact id.
     */
    private static final DeviceProperties.DeviceIdentity[] OTI_MODELS = new DeviceProperties.DeviceIdentity[] {
            new DeviceProperties.DeviceIdentity(46135780349L, "OTi 50 DX", "50W, I:600-1400mA, Pout:10-56V"),
            new DeviceProperties.DeviceIdentity(46135780332L, "OTi 30 DX", "30W, I:150-1050mA, Pout:10-56V"),
            new DeviceProperties.DeviceIdentity(4052899552753L, "OTi 85 DX", "85W, I:700-2300mA, Pout:10-55V")
    };

    DaliDevice device;
    DaliDevice.DaliListener listener;
    private DaliRequest connection;

    private OtiDriver(DaliDevice dev) {
        device = dev;
    }

    public static OtiDriver create(DaliDevice dev) {
        return new OtiDriver(dev);
    }

    /**
     * Linear search over the table that returns null for any id not listed, so callers must handle
     * a missing model.
     */
    static DeviceProperties.DeviceIdentity findModel(long key) {
        for (DeviceProperties.DeviceIdentity entry: OTI_MODELS) {
            if (entry.id == key) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Reports only values already cached in the device details and sends nothing itself, and it
     * does nothing when no listener is set.
     */
    final void reportStatus() {
        DaliDevice dev = device;
        DaliDevice.DaliListener where = listener;
        DeviceProperties.ChannelIndices disp = dev.getDetails().fixtures;
        DeviceProperties.SlotIndices disp2 = dev.getDetails().slots;
        DeviceProperties.OpticalIndices disp3 = dev.getDetails().accessControl;

        if (where != null) {
            where.onPropertyWithType(dev, "lamp_time", disp2.lampTime, "Lamp operation time");
            where.onPropertyWithType(dev, "temperature", disp.temperature, "Case Temperature, C°");
            where.onPropertyWithType(dev, "temperature_max", disp.temperatureMax, "Case Temperature (Max), C\u00B0");
            where.onPropertyWithType(dev, "output_power", disp3.outputPower, "Power Consumption");
            where.onProperty(dev, "energy_total", disp3.energyTotal);
            where.onProperty(dev, "energy_resettable", disp3.energyResettable);
            where.onChanged(dev);
        }
    }

    /**
     * A null Runnable is skipped; any other is passed to UiUtils.postDelayed on the unit's network
     * with zero delay.
     */
    final void runOnExecutor(Runnable cb) {
        if (cb != null) {
            UiUtils.postDelayed(device.getUnit().getNetwork(), cb, 0);
        }
    }

    @Override
    public void cancel() {
        // The field is read once so the null check and the cancel act on the same request, and
        // before any start it is null and nothing happens.
        DaliRequest con = connection;
        if (con != null) {
            con.cancel();
        }
    }

    @Override
    public void setListener(DaliDevice.DaliListener cb) {
        listener = cb;
    }

    public void start(DaliDevice.DaliListener reporter, DaliDevice.DaliResultCallback cb) {
        DaliDevice sel = device;
        // Without a device nothing is queued and cb is never invoked.
        if (sel == null) {
            return;
        }

        listener = reporter;
        // Each call creates a new request and replaces connection, so cancel reaches only the most
        // recent one.
        DaliRequest con = new DaliRequest(sel.getUnit(), new DeviceCallback(this, cb));
        connection = con;
        int address = device.getIndex();

        // All three reads target the same gear address, and each gets its own handler bound to
        // this driver.
        con.queueWithResponse(address, 0x1d, 5, 5, new SettingsReader(this));
        con.queueWithResponse(address, 0x1e, 6, 3, new DimmingReader(this));
        con.queueWithResponse(address, 0x24, 5, 8, new LimitsReader(this));
        con.start();
    }

    @Override
    public void readOperatingStats(Runnable cb) {
        // Reuses the current listener. The Runnable is handed to ConnectCallback.
        start(listener, new ConnectCallback(this, cb));
    }

    @Override
    public void readFailureStatus(Runnable cb) {
        // No read is performed; the callback is only posted.
        runOnExecutor(cb);
    }

    @Override
    public void readMemBanks(Runnable cb) {
        runOnExecutor(cb);
    }

    @Override
    public void complete(Runnable cb) {
        runOnExecutor(cb);
    }
}
