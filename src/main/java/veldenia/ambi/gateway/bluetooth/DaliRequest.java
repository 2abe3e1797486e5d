/*
 * Builds an ordered queue of DALI bus frames for one unit and sends them one at a time through
 * that unit's Bluetooth gateway. The queue methods append PendingCommand items, each a frame
 * behind a two-byte header. They also append placeholder items that run completion checks inline.
 * Segment values mark where queued responses fall in a running response offset. start or
 * hasPending begins processQueue, which dispatches the next frame via a v2 or v1 gateway and
 * returns, and runs placeholders directly. On an offline, access or connection problem it ORs a
 * status bit and ends the request, and finish fires the completion callback once and marks the
 * queue exhausted.
 */
package veldenia.ambi.gateway.bluetooth;

import veldenia.ambi.connection.GatewayManager;
import veldenia.ambi.gateway.bluetooth.command.CommandType;
import veldenia.ambi.gateway.bluetooth.command.CommandGateway;
import veldenia.ambi.gateway.bluetooth.command.PendingCommand;
import veldenia.ambi.model.FirmwareGrade;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Unit;
import veldenia.ambi.util.ByteWriter;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DaliRequest {
    /**
     * Queued work in send order; nextIndex points at the next item to process.
     */
    private final List<PendingCommand> items;
    private final byte bufferSize;
    private final byte padValue;
    ByteWriter requestData;
    private boolean succeeded;
    /**
     * Bit mask of DaliRequestStatus codes. It starts at 0, the Ok code, and is only widened by OR
     * until clearStatus.
     */
    int status;
    /**
     * Equals items.size() once the queue is exhausted or finished early.
     */
    private int nextIndex;
    ByteWriter responseData;
    Unit device;
    /**
     * Running total of response slots reserved so far; each Segment's start is the value before
     * its reservation. initBuffers puts it back to 0.
     */
    private int offset;
    /**
     * Called at most once per finish, then dropped. reset also drops it, and no other code here
     * sets it again.
     */
    private DaliRequest.RequestCallback completionCallback;

    /**
     * succeeded starts true and status keeps its default 0, which equals the Ok code, so a fresh
     * request reads as successful before it runs.
     */
    public DaliRequest(Unit unit, DaliRequest.RequestCallback callback) {
        this.padValue = 0;
        this.bufferSize = 8;
        this.device = unit;
        this.completionCallback = callback;
        this.succeeded = true;
        this.items = new ArrayList<>();
        this.initBuffers();
    }

    /**
     * Every queued frame gets a ForwardingReadCallback, even when respCallback is null, as it is
     * when addItem calls this.
     */
    private IncomingDataListener wrapCallback(IncomingDataListener respCallback) {
        return new ForwardingReadCallback(this, respCallback);
    }

    private static PendingCommand createItem(byte[] data, byte id, Unit unit, IncomingDataListener respCallback) {
        return createTruncatedItem(data, data.length, id, unit, respCallback);
    }

    /**
     * Copies the first len bytes of data behind header byte 41 and the id, clamping len to the
     * data length. For example, 6 data bytes with len 4 give a 6-byte frame [41, id, d0..d3].
     * Because the bytes are copied, callers may reuse and change data afterwards.
     */
    private static PendingCommand createTruncatedItem(byte[] data, int len, byte id, Unit unit, IncomingDataListener respCallback) {
        len = Math.min(data.length, len);
        byte[] frame = new byte[len + 2];
        frame[0] = 41;
        frame[1] = id;
        System.arraycopy(data, 0, frame, 2, len);
        return new PendingCommand(unit, CommandType.canvas3Type, frame, respCallback);
    }

    /**
     * Queues a frame with id 0 and reserves len response slots; the handler reads len bytes
     * starting at responseOffset of the reply. For example, from offset 0, queueCommand then
     * queueStatusQuery return segments (0,1) and (1,1) and leave offset at 2.
     */
    private DaliRequest.Segment queueRequest(byte[] data, int responseOffset, int len) {
        IncomingDataListener callback = this.wrapCallback(this.createHandler(responseOffset, len));
        PendingCommand item = createItem(data, (byte) 0, this.device, callback);
        this.items.add(item);
        DaliRequest.Segment result = new DaliRequest.Segment(this.offset, len);
        this.offset += result.length;
        return result;
    }

    /**
     * Frame with no response handler of its own; only the forwarding wrapper sees its reply.
     */
    private void addItem(byte[] data, byte id) {
        this.items.add(createItem(data, id, this.device, this.wrapCallback((IncomingDataListener) null)));
    }

    /**
     * Setting nextIndex to the item count ends the processQueue loop and makes hasPending return
     * false.
     */
    void finish(boolean success) {
        this.nextIndex = this.items.size();
        this.succeeded = success;
        if (this.completionCallback != null) {
            this.completionCallback.onComplete(this);
            this.completionCallback = null;
        }
    }

    // DALI short address in command form: 0AAAAAA1
    private byte encodeAddress(int addr) {
        // For example, address 5 gives 5<<1|1 = 11, and the 6-bit mask folds 64 to 0, giving 1.
        return (byte) ((addr & 0x3F) << 1 | 1);
    }

    /**
     * Standard firmware path. It queues a header frame with id 8 that carries device, command and
     * the encoded address. The data follows as -55/byte pairs, three per frame, with a last frame
     * of two or one. Returns the number of items queued; for example, 7 data bytes give the
     * header, two frames of three and one frame of one, so 4.
     */
    private int queueFrames(int addr, int device, int command, byte[] data) {
        int remaining = data.length;
        addItem(new byte[]{-61, (byte) device, -93, (byte) command, this.encodeAddress(addr), -127}, (byte) 8);
        int pos = 0;
        int count = 1;
        while (remaining >= 3) {
            remaining -= 3;
            byte[] frame = new byte[]{-55, data[pos], -55, data[pos + 1], -55, data[pos + 2]};
            pos += 3;
            ++count;
            addItem(frame, (byte) 0);
        }
        if (remaining == 2) {
            remaining -= 2;
            byte[] frame = new byte[]{-55, data[pos], -55, data[pos + 1]};
            pos += 2;
            ++count;
            addItem(frame, (byte) 0);
        }
        if (remaining == 1) {
            byte[] frame = new byte[]{-55, data[pos]};
            ++count;
            addItem(frame, (byte) 0);
        }
        return count;
    }

    /**
     * Zero length means no reply bytes are wanted, so no handler is made.
     */
    private IncomingDataListener createHandler(int offset, int length) {
        return length == 0 ? null : new ReadDataCallback2(this, offset, length);
    }

    // values above 63 are passed through as they are
    private byte encodeValue(int value) {
        // For example, 10 becomes 21, 63 becomes 127, and 64 or above is cast unchanged.
        return value > 63 ? (byte) value : this.encodeAddress(value);
    }

    /**
     * Extended firmware path. The first frame holds the 4-byte header, two address/-127 pairs and
     * up to 11 -55/byte pairs, so it is (n+4)*2 bytes long. The rest follow in frames of up to 15
     * pairs, all with id 0. For example, 30 bytes give frames of 11, 15 and 4 data bytes and
     * return 3, while 11 or fewer bytes return 1.
     */
    private int queueFramesExtended(int addr, int device, int command, byte[] data) {
        int length = data.length;
        byte address = this.encodeAddress(addr);
        int firstCount = Math.min(11, length);
        byte[] frame = new byte[(firstCount + 4) * 2];
        frame[0] = -61;
        frame[1] = (byte) device;
        frame[2] = -93;
        frame[3] = (byte) command;
        int pos = 4;
        while (pos < 8) {
            frame[pos++] = address;
            frame[pos++] = -127;
        }
        int index;
        for (index = 0; index < firstCount; ++index) {
            frame[pos++] = -55;
            frame[pos++] = data[index];
        }
        int remaining = length - firstCount;
        int count = 1;
        this.addItem(frame, (byte) 0);
        while (remaining > 0) {
            int chunk = Math.min(15, remaining);
            remaining -= chunk;
            frame = new byte[chunk * 2];
            int end = index + chunk;
            pos = 0;
            while (index < end) {
                frame[pos++] = -55;
                frame[pos++] = data[index];
                ++index;
            }
            ++count;
            this.addItem(frame, (byte) 0);
        }
        return count;
    }

    final void processQueue() {
        // Only placeholder items keep the loop going; each real frame is dispatched and the method
        // returns.
        while (this.nextIndex < this.items.size()) {
            CasaLog.info(this + " exec idx " + this.nextIndex);
            PendingCommand item = this.items.get(this.nextIndex);
            // Advanced before dispatch, so a later call resumes at the following item.
            this.nextIndex++;
            CommandType type = item.getType();
            CommandType placeholder = CommandType.__zeroPlaceHolder;
            BluetoothGateway gateway = null;
            // Placeholders carry no frame: their handler runs at once with null data, and
            // processing goes straight to the next item.
            if (type == placeholder) {
                IncomingDataListener callback = item.getCallback();
                if (callback != null) {
                    CasaLog.info(this + " handler with data " + UiUtils.toHex(this.getRequestData()) + " err status=" + UiUtils.toHex(this.getResponseData()));
                    callback.onData(item.getUnit(), item.getType(), (byte[]) null);
                }
                continue;
            }

            Unit unit = item.getUnit();
            // A missing or offline unit sets Offline, and an owner that is null or not a manager
            // sets NoAccess. A manager with no Bluetooth gateway sets NoConnection, and each of
            // these ends the request with failure.
            if (unit != null && unit.isOnline()) {
                Network2 owner = unit.getOwner();
                if (owner != null && owner.isManager()) {
                    GatewayManager manager = owner.getGatewayManager();
                    if (manager != null) {
                        gateway = manager.getBluetoothGateway();
                    }

                    if (gateway == null) {
                        CasaLog.info(this + " no BT gateway");
                        this.status |= DaliRequest.DaliRequestStatus.DALI_RequestStatus_NoConnection.getCode();
                        this.finish(false);
                        return;
                    }

                    if (gateway instanceof veldenia.ambi.gateway.bluetooth.auth.CommandGateway) {
                        veldenia.ambi.gateway.bluetooth.auth.CommandGateway gatewayV2 = (veldenia.ambi.gateway.bluetooth.auth.CommandGateway) gateway;
                        CasaLog.info(this + " executing via v2 " + gatewayV2);
                        byte[] data = item.getData();
                        // The v2 path drops only the leading 41 header byte, so the gateway gets
                        // the id byte followed by the payload.
                        gatewayV2.executeDali(Arrays.copyOfRange(data, 1, data.length), this.device, new ResultForwarder(this, item));
                        return;
                    }

                    if (gateway instanceof CommandGateway) {
                        CommandGateway gw = (CommandGateway) gateway;
                        CasaLog.info(this + " executing via v1 " + gw);

                        // take the next sequence number above 7
                        int idx;
                        do {
                            idx = gw.flushStateChanges();
                        } while (idx <= 7);

                        // The v1 path sends the whole frame after setting the chosen sequence and
                        // a timeout of 2000 on the item.
                        item.setSequence(idx);
                        item.resetTimeout(2000);
                        gw.sendResponseHandler(item);
                        return;
                    }
                    return;
                }

                this.status |= DaliRequest.DaliRequestStatus.DALI_RequestStatus_NoAccess.getCode();
                this.finish(false);
                return;
            }

            this.status |= DaliRequest.DaliRequestStatus.DALI_RequestStatus_Offline.getCode();
            this.finish(false);
            return;
        }

        // Reached once every item is consumed, including an empty queue, which therefore finishes
        // successfully at once.
        CasaLog.info(this + " request sequence finished");
        this.finish(true);
    }

    public DaliRequest.Segment queueStatusQuery(int addr) {
        // Two-byte query with one reply slot taken from reply offset 0.
        return queueRequest(new byte[]{this.encodeValue(addr), -112}, 0, 1);
    }

    public DaliRequest.Segment queueCommand(int addr, int value) {
        // The reply slot is read from offset 1 of the reply.
        return queueRequest(new byte[]{-63, (byte) value, this.encodeValue(addr), -1}, 1, 1);
    }

    public DaliRequest.Segment queueLevelRamp(int addr, int command, int start, int count) {
        // Address pairs per frame after the two header pairs: 13 on extended firmware, 1
        // otherwise.
        int maxPerFrame = (this.device.getOwner().getGrade() == FirmwareGrade.FirmwareGradeExtended ? 15 : 3) - 2;
        byte address = this.encodeAddress(addr);
        int chunk = Math.min(maxPerFrame, count);
        // The frame is sized for the first chunk. It holds header pairs -93/start and -61/command,
        // then address/-59 pairs.
        byte[] frame = new byte[(chunk + 2) * 2];
        frame[0] = -93;
        frame[1] = -1;
        frame[2] = -61;
        frame[3] = (byte) command;
        int pos = 4;

        while (pos < frame.length) {
            frame[pos++] = address;
            frame[pos++] = -59;
        }

        // The whole ramp reserves count slots as one segment, even when it spans several frames.
        DaliRequest.Segment segment = new DaliRequest.Segment(this.offset, count);
        this.offset += segment.length;

        // Each pass rewrites the start byte and queues a copy truncated to chunk+2 pairs. On
        // extended firmware with count 20, the first frame is 30 bytes for starts start..start+12,
        // and the second is 18 bytes with start+13 for the remaining 7. On standard firmware each
        // value gets its own 6-byte frame, and count 0 queues nothing.
        for (; chunk > 0; chunk = Math.min(maxPerFrame, count)) {
            frame[1] = (byte) start;
            // The handler is built before chunk grows by the two header pairs, so it reads chunk
            // bytes from reply offset 2.
            IncomingDataListener callback = this.wrapCallback(this.createHandler(2, chunk));
            count -= chunk;
            start += chunk;
            chunk += 2;
            PendingCommand item = createTruncatedItem(frame, chunk * 2, (byte) 0, this.device, callback);
            this.items.add(item);
        }

        return segment;
    }

    /**
     * Fires the completion callback only if it is still set.
     */
    public void cancel() {
        CasaLog.info("Cancel DALIRequest");
        this.finish(false);
    }

    public void queueDirectLevel(int addr, int device, int state) {
        // Same rule as encodeValue: short addresses are encoded and larger values are used raw.
        int address = addr <= 63 ? this.encodeAddress(addr) : addr;
        // Queues a setup frame with id 8, then a two-slot request read from reply offset 1. A
        // ChecksumVerifier placeholder follows and runs after that reply.
        this.addItem(new byte[]{-93, 2, -61, (byte) device, (byte) address, -127}, (byte) 8);
        this.queueRequest(new byte[]{-55, (byte) state, (byte) address, -104, (byte) address, -100}, 1, 2);
        this.queueCompletion(new ChecksumVerifier(this, device));
    }

    public void queueWithResponse(int addr, int device, int command, int length, DaliRequest.ResponseHandler handler) {
        // Each argument moves one position: device becomes the ramp's command byte, command its
        // start value and length its count. The completion placeholder then hands the outcome to
        // handler through RequestDoneListener.
        this.queueLevelRamp(addr, device, command, length);
        this.queueCompletion(new RequestDoneListener(this, handler));
    }

    public void queueData(int addr, int device, int command, byte[] response) {
        // Null or empty data queues nothing.
        if (response != null && response.length != 0) {
            int count;
            if (this.device.getOwner().getGrade() == FirmwareGrade.FirmwareGradeExtended) {
                count = this.queueFramesExtended(addr, device, command, response);
            } else {
                count = this.queueFrames(addr, device, command, response);
            }

            // Read-back is queued for short addresses only, and only when more than one item was
            // queued. The standard path always queues at least two items for non-empty data. The
            // extended path with 11 or fewer bytes queues one and is not verified.
            if (addr < 64 && count > 1) {
                byte address = this.encodeAddress(addr);
                this.queueRequest(new byte[]{address, -104, address, -100}, 0, 2);
                // RequestVerifier takes device as its trailer and command as its checksum base.
                this.queueCompletion(new RequestVerifier(this, device, command, response));
            }
        }
    }

    public void queueCompletion(DaliRequest.RequestCallback callback) {
        CompletionForwarder handler = new CompletionForwarder(this, callback);
        // Marker with null data; processQueue runs its handler inline when it reaches it.
        PendingCommand marker = new PendingCommand(this.device, CommandType.__zeroPlaceHolder, (byte[]) null, handler);
        this.items.add(marker);
    }

    public boolean hasPending() {
        // On an empty queue, nextIndex 0 equals size 0, so this returns false without starting.
        if (this.nextIndex == this.items.size()) {
            return false;
        } else {
            // Side effect: an unstarted queue is started here, which can dispatch the first frame
            // before this returns.
            if (this.nextIndex == 0) {
                this.start();
            }

            return true;
        }
    }

    public void reset() {
        // Clears the callback, position, status, buffers and items in that order, and any Segments
        // handed out earlier no longer apply.
        this.completionCallback = null;
        this.nextIndex = 0;
        this.clearStatus();
        this.initBuffers();
        this.items.clear();
    }

    public void initBuffers() {
        this.offset = 0;
        this.requestData = new ByteWriter(8);
        this.responseData = new ByteWriter(8);
    }

    public void clearStatus() {
        this.status = DaliRequest.DaliRequestStatus.DALI_RequestStatus_Ok.getCode();
        this.succeeded = true;
    }

    public byte[] getRequestData() {
        return this.requestData.toByteArray();
    }

    public byte[] getResponseData() {
        return this.responseData.toByteArray();
    }

    public void start() {
        // Always restarts from the first item, so items already sent are sent again.
        this.nextIndex = 0;
        this.processQueue();
    }

    public int getStatus() {
        return this.status;
    }

    public void complete() {
        this.finish(true);
    }

    public boolean isOk() {
        // False after finish(false) until clearStatus or a later successful finish.
        return this.succeeded;
    }

    @Override
    public String toString() {
        return "DALIRequest: ";
    }

    public interface RequestCallback {
        void onComplete(DaliRequest request);
    }

    public interface ResultCallback {
        void onResult(boolean success, byte[] data);
    }

    public interface ResponseHandler {
        void onResponse(byte[] data);
    }

    /**
     * Position and size are counted in response slots by offset, not in bytes of a frame.
     */
    public class Segment {
        public int start;
        public int length;

        public Segment(int start, int length) {
            this.start = start;
            this.length = length;
        }
    }

    public enum DaliRequestStatus {
        /**
         * Codes are distinct bits OR-ed into status; for example, Offline and then NoAccess across
         * runs without clearStatus give 96.
         */
        DALI_RequestStatus_Ok(0),
        DALI_RequestStatus_NoResponse(1),
        DALI_RequestStatus_FramingError(2),
        DALI_RequestStatus_Error(4),
        DALI_RequestStatus_Offline(32),
        DALI_RequestStatus_NoAccess(64),
        DALI_RequestStatus_NoConnection(128);

        private final int code;

        DaliRequestStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }
}
