/*
 * Builds, serializes and parses one gateway packet: a 9-byte header of flags short, opcode byte
 * and origin, target and age shorts, then an optional origin-handle byte and the payload. Opcode
 * turns enum constants into wire codes, shifting the test opcodes by getOffset, and
 * setTargetObject packs a model object's id and TargetType ordinal into the target short. writeTo
 * and readFrom use the same flag-bit layout in opposite directions. A PacketHandler attached to
 * the packet is called by deliver when bytes arrive for a matching origin index, or by expire with
 * null unit and reader once the deadline set by setTimeout has passed.
 */
package veldenia.ambi.gateway.bluetooth.auth;

import veldenia.ambi.model.Cell;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Scene2;
import veldenia.ambi.model.Unit;
import veldenia.ambi.util.ByteWriter;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.DataReader;
import veldenia.ambi.util.UiUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class Packet {

    /**
     * Each constant's ordinal is its wire code (FunctionResponse 0, FunctionSetLevel 1, and so
     * on), except the three test opcodes, so inserting or reordering constants changes what is
     * sent and parsed.
     */
    public static enum Opcode {
        FunctionResponse,
        FunctionSetLevel,
        FunctionSetPhysicalLevel,
        FunctionSetTemperature,
        FunctionSetVertical,
        FunctionSetWhite,
        FunctionSetWhiteColorBalance,
        FunctionSetColor,
        FunctionSetDimmer0,
        FunctionSetDimmer1,
        FunctionSetDimmer2,
        FunctionSetDimmer3,
        FunctionSetElement0,
        FunctionSetElement1,
        FunctionSetElement2,
        FunctionSetElement3,
        FunctionDeleteNode,
        FunctionClearOverheat,
        FunctionSceneSwitch,
        FunctionTestUnpair,
        FunctionIdentifyInput,
        FunctionVendorMessage0,
        FunctionVendorMessage1,
        FunctionVendorGroupMessage0,
        FunctionVendorGroupMessage1,
        FunctionGetParameter,
        FunctionSetParameter,
        FunctionGetSensor,
        FunctionStartCalibration,
        FunctionButtonEvent0,
        FunctionButtonEvent1,
        FunctionButtonEvent2,
        FunctionButtonEvent3,
        FunctionButtonEvent4,
        FunctionButtonEvent5,
        FunctionButtonEvent6,
        FunctionButtonEvent7,
        FunctionPresence,
        FunctionPresence2,
        FunctionAbsence,
        FunctionResetNetwork,
        FunctionResumeAutomation,
        FunctionAcquireSwitchSession,
        FunctionExtPacketSend,
        FunctionExtPacketReceive,
        FunctionExecuteDALI,
        FunctionActivateTimers,
        FunctionSetRadioMode,
        FunctionSetState,
        FunctionSetStateBitmap,
        FunctionSetElement4,
        FunctionSetElement5,
        FunctionSetElement6,
        FunctionSetElement7,
        FunctionSetColorXY,
        FunctionTestRun,
        FunctionTestControl,
        FunctionTestTrace;


        private final static Opcode[] dimmerOpcodes = { Opcode.FunctionSetDimmer0, Opcode.FunctionSetDimmer1, Opcode.FunctionSetDimmer2 , Opcode.FunctionSetDimmer3 };
        private final static Opcode[] elementOpcodes = { Opcode.FunctionSetElement0, Opcode.FunctionSetElement1, Opcode.FunctionSetElement2 , Opcode.FunctionSetElement3, Opcode.FunctionSetElement4, Opcode.FunctionSetElement5, Opcode.FunctionSetElement6 , Opcode.FunctionSetElement7 };

        /**
         * Out-of-range indices such as 4 or -1 fall back to FunctionResponse rather than null,
         * unlike opcodeAt.
         */
        public static Opcode fromDimmerIndex(int index) {
            if(index >= 0 && index < dimmerOpcodes.length) {
                return dimmerOpcodes[index];
            }
            return Opcode.FunctionResponse;
        }

        public static Opcode fromElementIndex(int index) {
            if(index >= 0 && index < elementOpcodes.length) {
                return elementOpcodes[index];
            }
            return Opcode.FunctionResponse;
        }

        // Test opcodes are sent shifted by their offset on the wire
        public static Opcode fromIndex(int index) {
            // Codes 0..54 map straight to ordinals, and codes 150..152 (TestRun 55 + 95 up to
            // TestTrace 57 + 95) map back by subtracting the offset; negative codes, 55..149 and
            // anything above 152 give null.
            if(index >= 0) {
                if(index < Opcode.FunctionTestRun.ordinal())
                    return values()[index];
                else if(index >= (Opcode.FunctionTestRun.ordinal() + Opcode.FunctionTestRun.getOffset())
                        && index <= (Opcode.FunctionTestTrace.ordinal() + Opcode.FunctionTestTrace.getOffset()))
                    return values()[index - Opcode.FunctionTestRun.getOffset()];

            }
            return null;
        }

        public int getOffset() {
            // FunctionTestRun has ordinal 55, so the offset is 0x96 - 55 = 95 and the three test
            // opcodes go out as 0x96, 0x97 and 0x98; all earlier constants have offset 0.
            return (this.ordinal() >= Opcode.FunctionTestRun.ordinal()) ? 0x96 - Opcode.FunctionTestRun.ordinal() : 0;
        }
    }

    /**
     * The ordinal fills the low byte of target: Network 0, Unit 1, Group 2, Scene 4, UnitSet 11.
     */
    enum TargetType {
        FunctionTargetNetwork,
        FunctionTargetUnit,
        FunctionTargetGroup,
        FunctionTargetCurrentScene,
        FunctionTargetScene,
        FunctionTargetVendor,
        FunctionTargetSwitch,
        FunctionTargetSite,
        FunctionTargetSiteScene,
        FunctionTargetSiteNetwork,
        FunctionTargetClient,
        FunctionTargetUnitSet
    }

    /**
     * Only the low byte is masked, so pack(0x12, 0x1FF) gives 0x12FF, while a high byte above 0xFF
     * spills past 16 bits.
     */
    public static int pack(int highByte, int lowByte) {
        return (highByte << 8) | (lowByte & 0xFF);
    }

    public static Opcode opcodeAt(int index) {
        switch(index) {
            case 0: return Opcode.FunctionSetElement0;
            case 1: return Opcode.FunctionSetElement1;
            case 2: return Opcode.FunctionSetElement2;
            case 3: return Opcode.FunctionSetElement3;
            case 4: return Opcode.FunctionSetElement4;
            case 5: return Opcode.FunctionSetElement5;
            case 6: return Opcode.FunctionSetElement6;
            case 7: return Opcode.FunctionSetElement7;
            default: return null;
        }
    }

    public static int lowByte(int value) {
        return value & 0xff;
    }
    public static int highByte(int value) {
        // Signed shift with no mask: 0x1234 gives 0x12, but values above 0xFFFF return more than
        // one byte.
        return value >> 8;
    }


    /**
     * Stored in flag bits 11..14, so writeTo keeps only the low four bits (0..15).
     */
    private int lifetime = 5;
    private int origin;
    /**
     * Zero means absent: writeTo adds the extra byte and sets flag bit 9 only when it is non-zero.
     */
    private int originHandle;
    private int target;
    private int age;
    private boolean broadcast;
    private boolean unique;
    private boolean respond;
    private boolean session;
    private boolean flushed;
    private Opcode opcode;
    private byte[] payload;
    private PacketHandler handler;

    /**
     * Stays 0 until setTimeout is called, so expire fires on its first call if a handler is set.
     */
    private long expiry;
    private List<Unit> units;

    public int getAge() {
        return age;
    }

    public void setTimeout(long timeout) {
        expiry = System.currentTimeMillis() + timeout;
    }

    public void setOpcode(Opcode aOpcode) {
        opcode = aOpcode;
    }

    public void setHandler(PacketHandler aHandler) {
        handler = aHandler;
    }

    /**
     * Null and Network2 both mean the whole network (target 0); an object of any other unlisted
     * type leaves target unchanged.
     */
    public void setTargetObject(Object object) {
        if(object != null && !(object instanceof Network2)) {
            TargetType type;
            int targetID;
            if(object instanceof Unit) {
                type = TargetType.FunctionTargetUnit;
                targetID = ((Unit)object).getDeviceId();
            } else if(object instanceof Cell) {
                type = TargetType.FunctionTargetGroup;
                targetID = ((Cell)object).getGroupId();
            } else if(object instanceof Scene2) {
                type = TargetType.FunctionTargetScene;
                targetID = ((Scene2)object).getSceneId();
            } else if(object instanceof List<?>) {
                type = TargetType.FunctionTargetUnitSet;
                target = type.ordinal();
                units = (List<Unit>) object;
                return;
            } else {
                return;
            }

            // Example: a Unit with device id 7 gives (7 << 8) | 1 = 0x0701.
            target = (targetID << 8) | type.ordinal();
        } else {
            target = TargetType.FunctionTargetNetwork.ordinal();
        }
    }

    public void setFlushed(boolean flag) {
        flushed = flag;
    }

    public void setPayload(byte[] data) {
        payload = data;
    }

    public boolean matches(Packet packet) {
        // A unique packet matches nothing, itself included; otherwise opcode identity and equal
        // target ints decide.
        return packet != null && !this.isUnique() && !packet.isUnique() && (this.getOpcode() == packet.getOpcode()) && (this.getTarget() == packet.getTarget());
    }

    public boolean readFrom(DataReader reader) {
        // 9 is the fixed header (2 flags, 1 opcode, 2 origin, 2 target, 2 age); handle and payload
        // bytes are not counted here, so reading them depends on the reader.
        if(reader != null && reader.bytesAvailable() >= 9) {
            try {
                // Bits 0..5 carry payload length, 6 respond, 7 unique, 8 session, 9 handle
                // present, 10 broadcast, 11..14 lifetime.
                int flags = reader.readUnsignedShort();

                respond = (flags & (1 << 6)) != 0;
                unique = (flags & (1 << 7)) != 0;
                session = (flags & (1 << 8)) != 0;
                broadcast = (flags & (1 << 10)) != 0;

                // An unknown code leaves opcode null.
                opcode = Opcode.fromIndex(reader.readUnsignedByte());
                origin = reader.readUnsignedShort();
                target = reader.readUnsignedShort();
                lifetime = (flags >> 11) & 0xF;
                age = reader.readUnsignedShort();

                if((flags & (1 << 9)) != 0) {
                    originHandle = reader.readByte();
                }

                payload = reader.readBytes(flags & 0x3F);

                return true;
            } catch (IOException e) {
                // Fields assigned before the failure keep their new values while false is
                // returned.
                CasaLog.error(this + " importFrom: " + e, e);
            }
        }

        return false;
    }

    public boolean writeTo(ByteWriter writer) {
        int payloadSize = payload != null ? payload.length : 0;
        // Example: 2 payload bytes and lifetime 5 give 2 | (5 << 11) = 0x2802, and respond adds
        // 0x40 for 0x2842; the length must fit bits 0..5, so at most 63 bytes.
        int flags = (payloadSize) | ((lifetime & 0xf) << 11);
        int packetLength = 9 + payloadSize;

        if(originHandle != 0) {
            flags |= 1 << 9;
            packetLength++;
        }

        // Checked before anything is written, so a writer without room receives no partial packet.
        if(writer.bytesRemaining() < packetLength)
            return false;

        if(unique)      flags |= (1 << 7);
        if(respond)     flags |= (1 << 6);
        if(session)     flags |= (1 << 8);
        if(broadcast)   flags |= (1 << 10);

        try {
            writer.writeShort(flags);
            // FunctionTestRun is written as 55 + 95 = 0x96, and a null opcode as 0.
            writer.writeByte(opcode != null ? opcode.ordinal() + opcode.getOffset() : 0);
            writer.writeShort(origin);
            writer.writeShort(target);
            writer.writeShort(age);

            if(originHandle != 0) {
                writer.writeByte(originHandle);
            }

            if(payload != null) {
                writer.write(payload);
            }

            return true;
        } catch (IOException e) {
            CasaLog.error(this + " export: " + e, e);
        }
        return false;
    }

    public boolean deliver(byte[] bytes, Unit unit, int originIndex) {
        // Only the low byte of origin is compared, and the handler's result is passed back.
        if(handler != null && this.getOriginIndex() == originIndex && unit != null) {
            return handler.handle(unit, this, new DataReader(bytes));
        }

        return false;
    }

    public PacketHandler getHandler() {
        return handler;
    }

    public void setRespond(boolean aRespond) {
        respond = aRespond;
    }

    public void setLifetime(int aLifetime) {
        lifetime = aLifetime;
    }

    public void setUnique(boolean aUnique) {
        unique = aUnique;
    }

    public boolean expire() {
        // The null unit and reader tell the handler the wait ran out; true is returned whatever
        // the handler returns.
        if (handler != null && System.currentTimeMillis() > expiry) {
            handler.handle(null, this, null);
            return true;
        }

        return false;
    }

    public Packet copy() {
        // Age, flushed, expiry and units start at their defaults, and the payload array is shared,
        // not cloned.
        Packet newPacket = new Packet();

        newPacket.broadcast = broadcast;
        newPacket.unique = unique;
        newPacket.respond = respond;
        newPacket.session = session;
        newPacket.origin = origin;
        newPacket.originHandle =  originHandle;
        newPacket.target = target;
        newPacket.opcode = opcode;
        newPacket.payload = payload;
        newPacket.lifetime = lifetime;
        newPacket.handler = handler;

        return newPacket;
    }

    public void setOrigin(int aOrigin) {
        origin = aOrigin;
    }

    /**
     * The byte cast keeps only the low 8 bits, so 0x1FF is sent as 0xFF.
     */
    public void setSinglePayload(int value) {
        setPayload(new byte[] { (byte) value });
    }

    public boolean isFlushed() {
        return flushed;
    }

    public int getOriginIndex() {
        return lowByte(origin);
    }

    public void setTarget(int aTarget) {
        target = aTarget;
    }

    public int getLifetime() {
        return lifetime;
    }

    public Opcode getOpcode( ){
        return opcode;
    }

    public int getOrigin( ) {
        return origin;
    }

    public int getOriginHandle( ) {
        return originHandle;
    }

    public byte[] getPayload() {
        // Returns a fresh empty array when no payload is set, so callers never get null.
        return payload == null ? new byte[0] : payload;
    }

    public boolean isRespond( ) {
        return respond;
    }

    public boolean isSession( ) {
        return session;
    }

    public int getTarget( ) {
        return target;
    }

    public List<Unit> getUnits(){
        return units;
    }

    public boolean isUnique( ) {
        return unique;
    }

    @Override
    public String toString() {
        // Origin and target print as hex, so a unit target 0x0701 shows as 701.
        return "<" + Packet.class.getName() + ": unique=" + this.isUnique() + ", respond=" + this.isRespond() + ", session=" + this.isSession() +
            ", originHandle=" + this.getOriginHandle() +
            ", origin=" + String.format(Locale.US, "%x", this.getOrigin()) +
            ", target=" + String.format(Locale.US, "%x", this.getTarget()) +
            ", opcode=" + this.getOpcode() +
            ", lifetime=" + this.getLifetime() +
            ", age=" + this.getAge() +
            ", payload=" + UiUtils.formatBytes(this.getPayload()) +
            ", flushed=" + this.isFlushed() + ">";
    }
}
