package veldenia.ambi.gateway.bluetooth.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import veldenia.ambi.util.ByteWriter;
import veldenia.ambi.util.DataReader;

/**
 * The extended protocol's packet frame: 9-byte header (flags, opcode, origin, target, age), then
 * the payload.
 */
@RunWith(RobolectricTestRunner.class)
public class PacketTest {

    @Test
    public void writtenPacketsReadBackWithFlagsLifetimeAndShiftedTestOpcode() {
        Packet out = new Packet();
        out.setOpcode(Packet.Opcode.FunctionSetLevel);
        out.setOrigin(Packet.pack(3, 42));
        out.setTarget(0x0501);
        out.setLifetime(17);
        out.setUnique(true);
        out.setRespond(true);
        out.setPayload(new byte[] {(byte) 0x80, 1});
        Packet test = new Packet();
        test.setOpcode(Packet.Opcode.FunctionTestRun);
        ByteWriter writer = new ByteWriter(64);
        assertTrue(out.writeTo(writer));
        assertTrue(test.writeTo(writer));
        assertEquals(20, writer.getCount());

        DataReader reader = new DataReader(writer.toByteArray());
        Packet in = new Packet();
        assertTrue(in.readFrom(reader));
        assertEquals(Packet.Opcode.FunctionSetLevel, in.getOpcode());
        assertEquals(0x032A, in.getOrigin());
        assertEquals(42, in.getOriginIndex());
        assertEquals(0x0501, in.getTarget());
        // Only the low nibble of the lifetime goes on the wire.
        assertEquals(1, in.getLifetime());
        assertTrue(in.isUnique());
        assertTrue(in.isRespond());
        assertArrayEquals(new byte[] {(byte) 0x80, 1}, in.getPayload());
        // Test opcodes travel shifted to 0x96..0x98.
        assertTrue(in.readFrom(reader));
        assertEquals(Packet.Opcode.FunctionTestRun, in.getOpcode());
        assertFalse(in.readFrom(reader));
    }

    @Test
    public void packetThatDoesNotFitLeavesTheWriterUntouched() {
        Packet packet = new Packet();
        packet.setOpcode(Packet.Opcode.FunctionSetLevel);
        packet.setPayload(new byte[4]);
        ByteWriter writer = new ByteWriter(12);
        assertFalse(packet.writeTo(writer));
        assertEquals(0, writer.getCount());
    }
}
