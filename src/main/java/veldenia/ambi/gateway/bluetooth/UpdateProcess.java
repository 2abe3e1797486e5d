/*
 * Runs a firmware update for one gateway device. start settles on the current device instance and
 * calls downloadFirmware, which fetches a package from one of several sources and leads to
 * startConnecting. startConnecting, startUpload, sendNextBlock and scheduleRetry each build an
 * operation holding this object and dispatch it to the device. Every step first checks running,
 * which start sets and which fail and stop clear. State and progress reach the UI thread through
 * setState. After the upload, checkVersion confirms the new version and fails on the 21st
 * unsuccessful check, unless markVerified was called first.
 */
package veldenia.ambi.gateway.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

import veldenia.ambi.connection.GatewayInfo;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.gateway.cloud.ResultCallback;
import veldenia.ambi.model.Domain;
import veldenia.ambi.model.Fixture;
import veldenia.ambi.model.FirmwareGrade;
import veldenia.ambi.model.FirmwarePackage;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.DataReader;
import veldenia.ambi.util.UiUtils;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class UpdateProcess {
    /**
     * Selects add-on firmware download and the getStatus-based version check.
     */
    private final boolean forceUpdate;
    /**
     * Selects vendor firmware download and the getRssi-based version check; downloadFirmware tests
     * it before forceUpdate, while checkVersion tests it after.
     */
    private final boolean fromLocal;
    /**
     * Fixture whose profile is loaded instead of plain firmware, and whose id the rediscovered
     * gateway must carry.
     */
    private final Fixture sourceDevice;
    private final FirmwareGrade firmwareGrade;
    /**
     * Not final, because start may replace it with the connector's current instance.
     */
    private BluetoothGatewayDevice device;
    FirmwarePackage firmware;
    /**
     * Timer created by startPolling and cleared by stopPolling; while it exists, startPolling does
     * nothing.
     */
    private Timer pollTimer;
    private TimerTask pollTask;
    /**
     * Counts failed version checks and is never reset, so a second polling round starts where the
     * first left off.
     */
    private int pollCount;
    /**
     * Set by onUploadComplete; once true, stop no longer rolls back.
     */
    private boolean uploadFinished;
    /**
     * If set before the upload completes, success is reported without any polling.
     */
    private boolean verified;
    /**
     * While false, loadNextBlock overwrites the first four bytes of each block with a checksum.
     */
    boolean blocksPrepared;
    /**
     * Action dispatched by startConnecting; stop rolls back through it, and the early failure in
     * start passes it while it is still null.
     */
    DeviceAction pendingRequest;
    /**
     * Block currently being sent; loadNextBlock sets it to null once blockIndex has passed the
     * last block, and sendNextBlock then commits instead.
     */
    DataReader blockStream;
    int blockIndex;
    LevelListener listener;
    /**
     * Guard checked by every step; true from start until fail or stop.
     */
    private boolean running;
    /**
     * The GatewayInfo is cast to BluetoothGatewayDevice, so any other implementation throws
     * ClassCastException here.
     */
    public UpdateProcess(GatewayInfo device, Fixture originalFixture, FirmwareGrade firmwareStyle, boolean forceUpdate, boolean fromLocal) {
        this.device = (BluetoothGatewayDevice)device;
        this.sourceDevice = originalFixture;
        this.firmwareGrade = firmwareStyle;
        this.forceUpdate = forceUpdate;
        this.fromLocal = fromLocal;
    }
    /**
     * Wraps the state and progress in a ValueChangeNotifier and hands it to the domain's
     * runOnUiThread, so listeners are told on the UI thread.
     */
    private void setState(UpdateState state, float progress)
    {
        this.device.getConnector().getDomain().getCasa().runOnUiThread(new ValueChangeNotifier(this, state, progress));
    }
    /**
     * A timeout fails the whole update and rolls back through the action that timed out.
     */
    final void onTimeout(DeviceAction request)
    {
        CasaLog.info(this + "timeout");
        this.fail(request);
    }
    public BluetoothGatewayDevice getDevice()
    {
        return this.device;
    }

    public void setListener(LevelListener listener)
    {
        this.listener = listener;
    }
    public FirmwarePackage getFirmware()
    {
        return this.firmware;
    }
    public void markVerified()
    {
        this.verified = true;
    }
    public void start()
    {
        CasaLog.info(this + "start");
        // running must be set before any step, because startConnecting and every later step return
        // at once without it.
        this.running = true;
        // A device without a Bluetooth device may be an outdated instance. While the connector is
        // in the foreground, the current instance with the same identity replaces it before it is
        // checked again. Unpaired lamps are updated too (a change of grade is offered only to them).
        if (this.device.getBluetoothDevice() == null)
        {
            BluetoothConnector connector = this.device.getConnector();
            if (connector != null && !connector.isInBackground())
            {
                BluetoothGatewayDevice current = connector.findByIdentity(this.device.getGatewayModel());
                if (current != null)
                {
                    this.device = current;
                }
            }
        }
        // Checked again after the swap, since the replacement instance may have a Bluetooth
        // device.
        if (this.device.getBluetoothDevice() != null)
        {
            this.downloadFirmware();
        }
        else
        {
            // With no device in range there is nothing to update. fail() skips the rollback while
            // pendingRequest is still null.
            this.fail(this.pendingRequest);
        }
    }
    /**
     * The firmware and the Connecting state are recorded even when running is false; only the
     * dispatch is skipped.
     */
    void startConnecting(FirmwarePackage fw)
    {
        this.firmware = fw;
        this.setState(UpdateState.UpdateConnecting, 0f);
        if (!this.running)
        {
            return;
        }
        // Kept as pendingRequest so stop can roll back through its characteristic.
        DeviceAction request = new EnableNotifyOperation(this, this.device);
        this.pendingRequest = request;
        request.timestamp = 20000L;
        this.device.dispatchAction(request);
    }
    /**
     * Dispatches a CommitOperation on the given action's characteristic; sendNextBlock calls it
     * once no block is left.
     */
    private void scheduleRetry(DeviceAction request)
    {
        if (!this.running)
        {
            return;
        }
        // Copying characteristic and noRedirect keeps each new action on the same characteristic
        // and redirect setting as the one before.
        DeviceAction action = new CommitOperation(this, request.device);
        action.characteristic = request.characteristic;
        action.noRedirect = request.noRedirect;
        action.timestamp = 20000L;
        request.device.dispatchAction(action);
    }
    /**
     * Returns true only for a changed-value event on the request's own characteristic;
     * resultCode[0] then holds the 16-bit code, e.g. 1 for the value {0x01, 0x00}, or -1 when the
     * value is not exactly two bytes. When nothing matches, resultCode[0] keeps its earlier value.
     */
    final boolean consumeNotifyValue(DeviceAction request, DeviceEvent event, int[] resultCode)
    {
        boolean result = false;
        if (event.characteristic == request.characteristic)
        {
            if (event.type == BluetoothEvent.Event_didChangedValueForCharacteristic)
            {
                result = true;
                resultCode[0] = -1;
                byte[] value = event.characteristic.getValue();
                if (value.length == 2)
                {
                    // 16-bit little-endian result code
                    resultCode[0] = (value[1] & 0xff) << 8 | (value[0] & 0xff);
                }
            }
        }
        CasaLog.info(this + "consumeNotifyValue " + resultCode[0] + " " + result);
        return result;
    }
    /**
     * Dispatches a SendBlockOperation for the current block, or the commit through scheduleRetry
     * when blockStream is null.
     */
    final void sendNextBlock(DeviceAction request)
    {
        if (!this.running)
        {
            return;
        }
        if (this.blockStream == null)
        {
            this.scheduleRetry(request);
        }
        else
        {
            try
            {
                this.blockStream.reset();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            CasaLog.info(this + " doSendBlock " + this.blockIndex);
            // Progress counts the block being sent: index 4 of 10 blocks reports (4+1)/10 = 0.5.
            this.setState(UpdateState.UpdateUploading, (this.blockIndex + 1) / (float) this.firmware.getBlockCount());
            DeviceAction request2 = new SendBlockOperation(this, request.device);
            request2.characteristic = request.characteristic;
            request2.noRedirect = request.noRedirect;
            request2.timestamp = 20000L;
            request.device.dispatchAction(request2);
        }
    }
    /**
     * Loads block blockIndex into blockStream; the index is not advanced here, and past the end
     * blockStream becomes null.
     */
    final void loadNextBlock()
    {
        if (this.blockIndex < this.firmware.getBlockCount())
        {
            byte[] data = (byte[]) this.firmware.getBlocks().get(this.blockIndex);
            this.blockStream = new DataReader(data);
            if (!this.blocksPrepared)
            {
                // checksum of the payload goes little-endian into the first four bytes
                int calculatedCRC = UiUtils.computeChecksum(0, this.blockStream.getBuffer(), 4, this.blockStream.getCount() - 4);
                // The checksum covers count minus 4 bytes from offset 4, leaving its own slot out;
                // e.g. 0x12345678 is stored as 78 56 34 12.
                for (int i = 0; i < 4; i++)
                {
                    this.blockStream.getBuffer()[i] = (byte) (calculatedCRC >> i * 8 & 255);
                }
            }
        }
        else
        {
            CasaLog.info(this + "consumeNextBlock: No more blocks to send");
            this.blockStream = null;
        }
    }
    /**
     * Posts a DeferredOperation for the action to the connector's handler, so it runs on that
     * handler's thread after the current callback returns.
     */
    final void scheduleCallback(DeviceAction request)
    {
        this.device.connector.getHandler().post(new DeferredOperation(this, request));
    }
    /**
     * Clears running first so queued steps stop, rolls back through the given action (nothing
     * happens when it is null), then reports Failed with progress 1.
     */
    final void fail(DeviceAction request)
    {
        CasaLog.info(this + "failed");
        this.running = false;
        this.rollback(request);
        this.setState(UpdateState.UpdateFailed, 1.0f);
    }
    /**
     * Reports Starting and dispatches a StartUpdateOperation on the given action's characteristic.
     */
    final void startUpload(DeviceAction request)
    {
        if (!this.running)
        {
            return;
        }
        this.setState(UpdateState.UpdateStarting, 0f);
        DeviceAction request2 = new StartUpdateOperation(this, request.device);
        request2.characteristic = request.characteristic;
        request2.noRedirect = request.noRedirect;
        request2.timestamp = 20000L;
        request2.device.dispatchAction(request2);
    }
    /**
     * Writes the single byte 6 to the action's characteristic with write type no-response, under
     * the device's lock; nothing is written when the action is null or the characteristic, network
     * or GATT is missing.
     */
    private void rollback(DeviceAction request)
    {
        if (request == null)
        {
            return;
        }
        synchronized (request.device)
        {
            if (request.characteristic != null && request.device.getNetwork() != null && request.device.getGatt() != null)
            {
                CasaLog.info(this + "rollback");
                request.characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                byte[] message = {6};
                if (this.device.getGatt() != null && request.characteristic.setValue(message))
                {
                    this.device.getGatt().writeCharacteristic(request.characteristic);
                }
            }
        }
    }
    /**
     * Picks the firmware source in this order: local vendor firmware, forced add-on firmware, a
     * cached or requested graded package, a fixture profile, and otherwise plain firmware chosen
     * by model, getErrorCount, compatibility, grade and CPU type. Every branch except a usable
     * cached package hands its result to a callback (ConfigLoadListener for the graded request,
     * LoadCallback for the others).
     */
    private void downloadFirmware()
    {
        this.setState(UpdateState.UpdateDownloading, 0f);
        Domain domain = this.device.getConnector().getDomain();
        CloudConnector connector = domain.getCloudConnector();
        LoadCallback callback = new LoadCallback(this);
        if (this.fromLocal)
        {
            connector.loadVendorFirmware(this.device.getScene(), callback);
        }
        else if (this.forceUpdate)
        {
            connector.loadAddonFirmware((GatewayInfo) this.device, (ResultCallback) callback);
        }
        else if (this.needsCloudDownload())
        {
            FirmwarePackage result = domain.loadFirmware(this.firmwareGrade);
            // A cached package is used only when its version is at least the scene's
            // getMaxLuxFromCasa value; when nothing is cached or it is lower, a new one is
            // requested.
            if (result == null || result.getVersion() < this.device.getScene().getMaxLuxFromCasa())
            {
                domain.requestFirmware(this.firmwareGrade, new ConfigLoadListener(this));
            }
            else
            {
                this.startConnecting(result);
            }
        }
        else if (this.sourceDevice != null)
        {
            connector.loadProfile(
                this.sourceDevice, this.device.getScene(),
                    this.device.getGatewayModel().toHex(),
                    this.device.getErrorCount(),
                    this.device.getCompatibility().ordinal(),
                    this.device.getCpuType().ordinal(), callback
            );
        }
        else
        {
            connector.loadFirmware(
                this.device.getScene(),
                    this.device.getGatewayModel().toHex(),
                    this.device.getErrorCount(),
                    this.device.getCompatibility().ordinal(),
                    this.firmwareGrade.ordinal(),
                    this.device.getCpuType().ordinal(), callback
            );
        }
    }
    /**
     * Runs ConnectionTimeoutTask at once and then every 1000 ms; a second call while a timer
     * exists does nothing.
     */
    private void startPolling()
    {
        if (this.pollTimer != null)
        {
            return;
        }
        this.pollTimer = new Timer();
        this.pollTask = new ConnectionTimeoutTask(this);
        this.pollTimer.schedule(this.pollTask, 0L, 1000L);
    }
    /**
     * Cancels the task, then purges and cancels the timer; when both fields are already null it
     * does nothing.
     */
    private void stopPolling()
    {
        if (this.pollTask != null)
        {
            this.pollTask.cancel();
            this.pollTask = null;
        }
        if (this.pollTimer != null)
        {
            this.pollTimer.purge();
            this.pollTimer.cancel();
            this.pollTimer = null;
        }
    }
    /**
     * True only when getErrorCount is at least 3072, no source fixture is set, and the grade is
     * extended upgrade or equals the device's compatibility.
     */
    private boolean needsCloudDownload()
    {
        if (this.device.getErrorCount() < 3072)
        {
            return false;
        }
        if (this.sourceDevice != null)
        {
            return false;
        }
        return this.firmwareGrade == FirmwareGrade.FirmwareGradeExtendedUpgrade || this.device.getCompatibility() == this.firmwareGrade;
    }
    /**
     * Detaches the listener and stops further steps; it rolls back through pendingRequest only if
     * the upload has not finished. Polling is not stopped here; the next checkVersion sees running
     * false and stops it.
     */
    public void stop()
    {
        this.running = false;
        this.listener = null;
        if (!this.uploadFinished)
        {
            this.rollback(this.pendingRequest);
        }
    }
    @Override
    public String toString() {
        return "UpdateProcess: ";
    }
    /**
     * Marks the upload finished; if already verified it succeeds at once, otherwise it reports
     * Verifying and starts polling.
     */
    final void onUploadComplete() {
        if (!this.running) {
            return;
        }
        this.uploadFinished = true;
        if (this.verified) {
            this.setState(UpdateState.UpdateSucceeded, 1.0f);
        }
        else {
            this.setState(UpdateState.UpdateVerifying, 1.0f);
            this.startPolling();
        }
    }
    /**
     * In forced mode the gateway add-on firmware version must match. In local mode the vendor version
     * must match. Otherwise the rediscovered gateway must report the new version and, when there
     * is a source fixture, carry that fixture's id.
     */
    final void checkVersion() {
        boolean flag = true;
        if (!this.running) {
            this.stopPolling();
            return;
        }
        if (this.forceUpdate) {
            // Forced mode compares the firmware version with the device's getStatus value.
            if (this.firmware.getVersion() == this.device.getStatus()) {
                flag = true;
            }
            else {
                flag = false;
            }
        }
        else if (this.fromLocal) {
            // Local mode compares it with the device's getRssi value.
            if (this.firmware.getVersion() == this.device.getRssi()) {
                flag = true;
            }
            else {
                flag = false;
            }
        }
        else {
            BluetoothGatewayDevice bleGateway = this.device.getConnector().findByIdentity(this.device.getGatewayModel());
            // A gateway that is not found, or whose getErrorCount differs from the firmware
            // version, counts as not yet updated.
            if (bleGateway == null) { flag = false; } else if (bleGateway.getErrorCount() != this.firmware.getVersion()) { flag = false; }

            // flag is still true only when bleGateway was found, so getScene() is never called
            // on null.
            if (flag && this.sourceDevice != null && this.sourceDevice.getId() != bleGateway.getScene().getId()) {
                flag = false;
            }
        }
        // pollCount is tested before the increment: checks that fail with counts 0 to 19 return
        // and keep the timer running, and the 21st failing check fails with null, so no rollback
        // is written.
        if (flag) {
            this.setState(UpdateState.UpdateSucceeded, 1.0f);
        }
        else if (pollCount++ < 20) {
            return;
        }
        else {
            this.fail(null);
        }
        // Success and final failure both reach this line; only the waiting branch leaves the timer
        // running.
        this.stopPolling();
    }
}
