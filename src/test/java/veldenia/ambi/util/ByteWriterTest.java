package veldenia.ambi.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.IOException;

/**
 * The packet round trip through Packet.writeTo/readFrom is in auth.PacketTest, the patched
 * command header in command.CommandTest; these are the layouts no other test reads back.
 */
public class ByteWriterTest {

    @Test
    public void varintsReadBackPlainAndZigZag() throws IOException {
        ByteWriter writer = new ByteWriter(16);
        writer.writeVarint(300);
        writer.writeVarint(-1);
        writer.writeVarint(3);
        writer.writeVarint(300);

        DataReader reader = new DataReader(writer.toByteArray());
        assertEquals(300, reader.readVarint32());
        assertEquals(-1, reader.readVarint32());
        // The slider and sensor ranges are zigzag varints: 3 is -2, 300 is 150.
        assertEquals(-2, reader.readZigZagInt());
        assertEquals(150, reader.readZigZagInt());
        assertEquals(0, reader.available());
    }

    @Test
    public void counterPrependedAsAnEncryptedPacketDoesAndShortPatchedInPlace() throws IOException {
        ByteWriter writer = new ByteWriter(16);
        writer.writeByte(7);
        writer.writeShort(0);
        writer.writeByte(9);
        writer.writeShortAt(0x1234, 1);
        // BluetoothUnit.encryptPacket: the counter, little-endian, goes in front of the payload.
        byte[] counter = new byte[4];
        UiUtils.writeInt(counter, 0, 0x01020304);
        writer.prepend(counter, 0, counter.length);
        writer.writeByte(5);

        assertEquals(9, writer.getCount());
        DataReader reader = new DataReader(writer.getBuffer(), 0, writer.getCount());
        assertEquals(0x01020304, reader.readFixed32());
        assertArrayEquals(new byte[] { 7, 0x12, 0x34, 9, 5 }, reader.readRemaining());
    }
}
