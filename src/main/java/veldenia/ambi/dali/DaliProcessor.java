/*
 * Scans the DALI bus of one Unit as an asynchronous state machine. start() resets it to Op_Init,
 * and continueProcess enters each step by recording the state and scheduling a ReadTask instead of
 * running the step inline. process() issues a DaliRequest for the current state. The callbacks
 * attached to that request get this processor and can advance the scan through beginReadMbs,
 * nextAddress or continueProcess, sharing address, unit, request and mbQueue with it. stop() parks
 * the machine so that only a fresh Op_Init resumes it.
 */
package veldenia.ambi.dali;

import veldenia.ambi.gateway.bluetooth.DaliRequest;
import veldenia.ambi.model.Unit;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Main class of GW async DALI I/O
 */
public class DaliProcessor {
    /**
     * DaliDevice of the current address, replaced by selectAddress; Op_Read_MB aborts the run if
     * its index no longer equals address.
     */
    DaliDevice unit;

    public enum DaliState {
        Op_Stopped,
        Op_Init,
        Op_Read_Status,
        Op_Read_MB,
        Op_Detect_Vendor_Extensions,
        Op_Done,
        Op_FinishedWithErrors,
    }

    /**
     * Request in flight for the current step; the status and vendor steps reset the old one before
     * replacing it, and stop() resets and drops it.
     */
    DaliRequest request;
    private DaliState state;
    int address;
    /**
     * Highest address to scan. Op_Init sets it to -1, and while it stays there nextAddress goes
     * straight to Op_Done, which reports lastAddress + 1 = 0 addresses.
     */
    int lastAddress;
    DaliDevice.DaliListener listener;
    private boolean cacheEnabled;
    private boolean ready;
    private Unit model;
    int startAddress;
    int retryCount;
    int maxAddress;
    /**
     * Membank numbers still to read at the current address, taken from the front by Op_Read_MB; an
     * empty queue moves the scan to the next address.
     */
    List<Integer> mbQueue;

    public DaliProcessor(Unit unit) {
        model = unit;
        startAddress = 0;
        retryCount = 0;
        // Upper bound for nextAddress, applied even when lastAddress is higher.
        maxAddress = 0x3F; // 63
        mbQueue = new ArrayList<>();
    }

    /**
     * Builds and starts one membank read: a level-ramp segment with the bank, 0 and 3, then a
     * MembankSizeCallback that is handed that segment so it can read the segment's answer. The
     * caller keeps the returned request as this.request.
     */
    private DaliRequest startRead(Unit device, int address,
                                  int bank, DaliRequest.RequestCallback cb) {
        selectAddress(address);
        DaliRequest request1 = new DaliRequest(device, cb);
        DaliRequest.Segment memSizeL = request1.queueLevelRamp(
                address,
                bank, 0,
                3);
        request1.queueCompletion(
                new MembankSizeCallback(this, bank, memSizeL, address)
        );
        request1.start();
        return request1;
    }

    void continueProcess(DaliState state) {
        CasaLog.info(this + " continueProcess: next step " + state);
        // Once stopped, every state except Op_Init is dropped, so callbacks that fire after stop()
        // cannot resume the scan.
        if (this.state == DaliState.Op_Stopped &&
            state != DaliState.Op_Init) {
            return;
        }
        this.state = state;
        // The step is handed to UiUtils.postDelayed with zero delay rather than run within this
        // call.
        UiUtils.postDelayed(model.getNetwork(), new ReadTask(this), 0);
    }

    /**
     * Primes membank read queue with main banks.
     *
     * @param address address on the bus
     */
    final void beginReadMbs(int address) {
        selectAddress(address);
        mbQueue.clear();
        // Bank 0 is queued twice, first and last, so a full pass reads 0, 1, 2, 0 before the
        // address is finished.
        mbQueue.addAll(Arrays.asList(0, 1, 2, 0));
        continueProcess(DaliState.Op_Read_MB);
    }

    /**
     * Increments the address and starts membank discovery
     */
    final void nextAddress() {
        // Both bounds must allow another step: with lastAddress 7 and maxAddress 63, address 6
        // goes on to 7, while address 7 ends with Op_Done.
        if (address < lastAddress && address < maxAddress) {
            beginReadMbs(address + 1);
        } else {
            continueProcess(DaliState.Op_Done);
        }
    }

    /**
     * Selects a new address on the bus
     */
    final void selectAddress(int address) {
        this.address = address;
        this.unit = DaliDevice.getOrCreate(model, address, true);
    }

    final void process() {
        DaliRequest r;
        DaliRequest.RequestCallback cb;

        switch (state) {
            case Op_Init:
                selectAddress(startAddress);
                lastAddress = -1;
                continueProcess(DaliState.Op_Read_Status);
                break;
            case Op_Read_Status:
                CasaLog.info(this + " process: read status of A" + address);
                if (this.request != null) {
                    this.request.reset();
                }
                this.request = new DaliRequest(model, new FailureCallback(this));
                // Only on the first address is a status query to 253, with its NoAddressCallback,
                // queued ahead of that address's own query.
                if (address == startAddress) {
                    this.request.queueStatusQuery(253);
                    this.request.queueCompletion(new NoAddressCallback(this));
                }
                this.request.queueStatusQuery(address);
                r = this.request;
                cb = new ReadStatusCallback(this);
                r.queueCompletion(cb);
                this.request.start();
                break;
            case Op_Read_MB: {
                if (mbQueue.size() == 0) {
                    nextAddress();
                    break;
                }
                int bank = mbQueue.remove(0);
                CasaLog.info(this + " process: Read MB " + bank + " @ A" + (unit != null ? unit.getIndex() : "-"));
                // A missing unit, or one belonging to another address, stops the whole run rather
                // than reading the wrong device.
                if (unit == null || unit.getIndex() != address) {
                    CasaLog.error(this + " process read mb: addr mismatch", null);
                    stop();
                    break;
                }
                DaliRequest.ResultCallback resultCallback = new MembankReadCallback(this, address, bank);
                // With the cache on, a stored bank longer than 3 bytes goes straight to the result
                // callback and no bus request is sent; null or shorter data falls through to a
                // live read.
                if (cacheEnabled) {
                    // read cache and bail out
                    byte[] data = DaliDevice.getOrCreate(model, address, true).readMemBank(bank);
                    if (data != null && data.length > 3) {
                        resultCallback.onResult(true, data);
                        break;
                        // <- done
                    }
                }
                this.request = startRead(model, address, bank,
                        new MembankReader(this, bank, address, resultCallback));
                break;
            }
            case Op_Detect_Vendor_Extensions:
                CasaLog.info("Detect type of driver at A" + address + "...");
                if (this.request != null) {
                    this.request.reset();
                }
                // MbHeadsCallback is given to the constructor for the whole vendor probe, as
                // FailureCallback is for the status step.
                this.request = new DaliRequest(model, new MbHeadsCallback(this));

                // One builder is shared by every DetectVendorCallback below, so supported types
                // pile up in queue order, for example DT6DT8.
                StringBuilder dts = new StringBuilder("");
                // check for DTxx (bus vendor ext)
                int[] dtConfigs = { 6, 8, 50, 51, 52 };
                for (int extId : dtConfigs) {
                    this.request.queueCommand(address, extId);
                    this.request.queueCompletion(new DetectVendorCallback(this, extId, dts));
                }

                // check for Philips SR vendor ext control gear codes
                for (int code : PhilipsSrDevice.getModelCodes()) {
                    CasaLog.info("Check MB " + code);
                    this.request.queueLevelRamp(
                            address, code, 0, 1);
                }
                r = this.request;
                cb = new PhilipsCheckCallback(this);
                r.queueCompletion(cb);
                this.request.start();
                break;
            case Op_Done: {
                CasaLog.info("Done DALI I/O: processed " + (lastAddress + 1) + " DALI addresses");
                DaliDevice.DaliListener listener = this.listener;
                if (listener != null) {
                    // On success the listener gets onUnitRemoved for the model, then onChanged for
                    // the unit last selected.
                    listener.onUnitRemoved(this.model);
                    this.listener.onChanged(this.unit);
                }
                break;
            }
            case Op_FinishedWithErrors: {
                CasaLog.info("DALI Request expired? unit offline? not a DALI unit?");
                DaliDevice.DaliListener listener = this.listener;
                if (listener != null) {
                    listener.onErased(this.unit);
                    this.listener.onChanged(this.unit);
                }
                break;
            }
        }
    }

    public void stop() {
        // Setting Op_Stopped first makes continueProcess ignore every pending callback except one
        // asking for Op_Init.
        state = DaliState.Op_Stopped;
        if (this.request != null) {
            this.request.reset();
            this.request = null;
        }
        mbQueue.clear();
    }

    public void setMaxAddress(int addr) {
        maxAddress = addr;
    }

    public void setListener(DaliDevice.DaliListener listener) {
        this.listener = listener;
    }

    /**
     * A null unit keeps the previous model, and no model at all makes this a no-op. For a DALI
     * fixture, state is forced to Op_Stopped first, so Op_Init is the only step accepted. A fixture whose type name
     * lacks "DALI" goes straight to Op_Done and reports zero addresses.
     */
    public void start(Unit unit) {
        if (unit != null) {
            this.model = unit;
        }
        if (model == null) {
            return;
        }
        String name = model.getFixture().getAddonType();
        if (name != null && name.contains("DALI")) {
            state = DaliState.Op_Stopped;
            mbQueue.clear();
            continueProcess(DaliState.Op_Init);
        } else {
            state = DaliState.Op_Done;
            lastAddress = -1;
            continueProcess(DaliState.Op_Done);
        }
    }

    public void setCacheEnabled(boolean flag) {
        cacheEnabled = flag;
    }

    public void setRetryCount(int value) {
        retryCount = value;
    }

    public boolean isReady() {
        return ready;
    }

    public int getLastAddress() {
        return lastAddress;
    }

    public void setStartAddress(int startAddress) {
        this.startAddress = startAddress;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }
}
