/*
 * Driver for Philips SR gear that runs its reads as a chain of steps on one DaliRequest. start
 * queues the model-name read (reported from cache instead when a name is already known), then the
 * capabilities query, then StartListener, which calls startUnlock. That queues the energy read and
 * UnlockStep, which either reads the LED1 and LED6 blocks or sends the unlock sequence and lets
 * UnlockVerifier rerun startUnlock. The steps share state through the package fields capabilities,
 * modelName, unlockAttempts and unlocked, and ReadCompleteListener hands the final outcome to the
 * result callback.
 */
package veldenia.ambi.dali;

import veldenia.ambi.gateway.bluetooth.DaliRequest;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PhilipsSrDevice implements DaliDevice.DaliOperations {

    /**
     * Returned by getModelCodes; 0x32, 0x42 and 0x44 are also the command arguments of
     * readModelName, readCapabilities and readSrEnergy.
     */
    private static final int[] MODEL_CODES = {
            0x23, 0x32, 0x42, 0x44
    };
    // Memory bank 68 unlock key (placeholder value)
    private static byte[] UNLOCK_KEY = {
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    DaliDevice device;

    DaliDevice.DaliListener listener;

    private DaliRequest connection = null;

    /**
     * Cached name set by ModelNameReader or loadModelName; once it is non-null, loadModelName
     * returns it without touching the details map.
     */
    String modelName;

    /**
     * Raw capabilities byte from CapabilitiesReader, whose low two bits readSrEnergy checks.
     */
    int capabilities;
    private boolean firstRead;

    /**
     * Raised by EnergyCountersReader on a no-response energy read and reset to 0 on an answered
     * one. UnlockStep unlocks only when it is non-zero, and UnlockVerifier retries only while it
     * is below 2.
     */
    int unlockAttempts;
    /**
     * When true, UnlockStep skips unlocking, and readSrEnergy still queues the energy read even
     * without the capability bits.
     */
    boolean unlocked;

    /**
     * Network context captured at construction; runOnExecutor posts callbacks to it.
     */
    private Casa uiContext;

    private PhilipsSrDevice(DaliDevice dev) {
        device = dev;
        firstRead = true;
        unlockAttempts = 0;
        unlocked = false;
        uiContext = device.getUnit().getNetwork();
    }

    public static PhilipsSrDevice create(DaliDevice dev) {
        return new PhilipsSrDevice(dev);
    }

    /**
     * Static bridge that ReadCallback uses to reach the private runOnExecutor.
     */
    static void runCallback(PhilipsSrDevice dev, Runnable cb) {
        dev.runOnExecutor(cb);
    }

    /**
     * Queued ahead of StartListener so capabilities is filled in before readSrEnergy checks it.
     */
    private void readCapabilities(DaliRequest con) {
        con.queueLevelRamp(device.getIndex(), 0x42, 4, 1);
        con.queueCompletion(new CapabilitiesReader(this));
    }

    static void queueLed1Read(PhilipsSrDevice dev, DaliRequest con) {
        dev.readLed1(con);
    }

    static int[] getModelCodes() {
        return MODEL_CODES;
    }

    /**
     * Returns an immutable one-element list.
     */
    static List<Integer> getDefaultRegisters() {

        return Collections.singletonList(0x32);
    }

    private void readModelName(DaliRequest con) {
        int address = device.getIndex();

        String name = loadModelName();
        // A known name goes straight to the listener and the bus query is skipped; only when none
        // is cached or stored is the read queued.
        if ((firstRead) && (name != null)) {
            DaliDevice.DaliListener cb = listener;
            if (cb != null) {
                cb.onProperty(device, "model", name);
            }
            return;
        }

        con.queueLevelRamp(address, 0x32, 25, 40);
        con.queueCompletion(new ModelNameReader(this));
    }

    /**
     * Prefers the in-memory name, and otherwise decodes the "MB50" string from the details map and
     * takes its bytes from offset 25 onward as ASCII, so a 40-byte bank yields a 15-character
     * name. A missing entry, a non-string value or a bank of 25 bytes or fewer gives null.
     */
    private String loadModelName() {
        String mname = modelName;
        if (mname != null) {
            return mname;
        }

        Object obj = null;
        Map<String, Object> map = device.getDetailsMap();
        if (map != null) {
            obj = map.get("MB50");
        }

        if ((obj instanceof String)) {
            byte[] memoryBank = UiUtils.decodeBytes((String)obj);
            if ((memoryBank != null) && (memoryBank.length > 25)) {
                mname = new String(memoryBank, 25, memoryBank.length - 25, StandardCharsets.US_ASCII);
            }
        }
        // Null is cached too, so the next call consults the map again.
        modelName = mname;

        return mname;
    }

    private void readPlaceholder(DaliRequest con) {

    }

    /**
     * Gear with neither low capability bit is reported as SR_Energy "n/a" and gets no read unless
     * unlocked. In that case unlockAttempts is set to 1 and the read is still queued.
     */
    private void readSrEnergy(DaliRequest con) {
        DaliDevice.DaliListener cb;
        if ((capabilities & 3) == 0) {
            cb = listener;
            if (cb != null) {
                cb.onPropertyWithType(device, "SR_Energy", "n/a", "SR Energy Counters");
            }
            if (!unlocked) {
                return;
            }
            unlockAttempts = 1;
        }

        // The last argument, 0x13 (19), equals the minimum length EnergyCountersReader accepts,
        // just as 10 and 4 do for the LED1 and LED6 readers.
        con.queueLevelRamp(device.getIndex(), 0x44, 0x4, 0x13);
        con.queueCompletion(new EnergyCountersReader(this));
    }

    private void readLed1(DaliRequest con) {
        con.queueLevelRamp(device.getIndex(), 0x7b, 4, 10);
        con.queueCompletion(new Led1Reader(this));
    }

    /**
     * A null callback is dropped; any other is posted through UiUtils with zero delay on
     * uiContext.
     */
    private void runOnExecutor(Runnable cb) {
        if (cb != null) {
            UiUtils.postDelayed(uiContext, cb, 0);
        }
    }

    final void readLed6(DaliRequest con) {
        con.queueLevelRamp(device.getIndex(), 0x80, 4, 4);
        con.queueCompletion(new Led6Reader(this));
    }

    /**
     * Queues three writes with command 0x43: a direct level 0x55, the 7-byte UNLOCK_KEY, then a
     * direct level 0xFF.
     */
    final void sendUnlock(DaliRequest con) {
        int address = device.getIndex();
        CasaLog.info("Execute UNLOCK sequence");

        con.queueDirectLevel(address, 0x43, 0x55);
        con.queueData(address, 0x43, 7, UNLOCK_KEY);
        con.queueDirectLevel(address, 0x43, 0xFF);
    }

    /**
     * UnlockStep is queued after the energy read so it sees the unlockAttempts value
     * EnergyCountersReader just set. This method is called first from StartListener and again from
     * UnlockVerifier after an unlock attempt.
     */
    final void startUnlock(DaliRequest con) {
        readSrEnergy(con);
        con.queueCompletion(new UnlockStep(this, con));
    }

    @Override
    public void cancel() {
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
        // A null device returns before any request exists, so cb is never invoked.
        if (sel == null) {
            return;
        }
        CasaLog.info("Start reading Philips SR data for A" + sel.getIndex());

        listener = reporter;
        // Replaces any earlier request, so cancel affects only the newest one.
        DaliRequest con = new DaliRequest(sel.getUnit(), new ReadCompleteListener(this, cb));
        connection = con;

        // This order puts the model name and capabilities ahead of StartListener and the unlock
        // chain.
        readModelName(con);
        readPlaceholder(con);
        readCapabilities(con);

        con.queueCompletion(new StartListener(this));
        con.start();
    }

    @Override
    public void readOperatingStats(Runnable cb) {
        // Restarts the full read with the current listener, and ReadCallback posts cb once the
        // result arrives, whatever its outcome.
        start(listener, new ReadCallback(this, cb));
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
