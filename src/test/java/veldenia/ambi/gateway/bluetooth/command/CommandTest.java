package veldenia.ambi.gateway.bluetooth.command;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import veldenia.ambi.util.ByteWriter;

/**
 * The legacy protocol's command record: length byte 240 + n, type with divisor (0x40) and target
 * (0x80) bits, then divisor, target, lifetime and payload.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandTest {

    @Test
    public void exportWritesLengthTypeBitsDivisorTargetLifetimeAndPayload() {
        Command command = new Command();
        command.setType(CommandType.CommandTypeGroupLevel);
        command.setDivisor(7);
        command.setTarget(3);
        command.setPayloadByte(0x80);
        ByteWriter writer = new ByteWriter(16);
        command.export(writer);
        int type = CommandType.CommandTypeGroupLevel.ordinal() | 0x40 | 0x80;
        assertArrayEquals(new byte[] {(byte) 245, (byte) type, 7, 3, (byte) 200, (byte) 0x80}, writer.toByteArray());
    }
}
