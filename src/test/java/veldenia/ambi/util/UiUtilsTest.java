package veldenia.ambi.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;

import veldenia.ambi.model.FirmwarePackage;

@RunWith(RobolectricTestRunner.class)
public class UiUtilsTest {

    @Test
    public void hexAndBase64ReadBackTheBytes() {
        byte[] bytes = { 1, (byte) 0xab, 0, (byte) 0xff };
        assertEquals("01ab00ff", UiUtils.toHex(bytes));
        assertArrayEquals(bytes, UiUtils.hexToBytes("01AB00ff"));
        assertNull(UiUtils.hexToBytes("abc"));
        assertNull(UiUtils.hexToBytes("0g"));
        assertEquals("AQIDBA==", UiUtils.toBase64(new byte[] { 1, 2, 3, 4 }));
        assertArrayEquals(bytes, UiUtils.fromBase64(UiUtils.toBase64(bytes)));
    }

    @Test
    public void firmwareChecksumIsZlibCrc32() throws IOException {
        ByteWriter image = new ByteWriter(64);
        image.writeInt(-900071423);
        image.writeInt(0);
        image.write(new byte[10]);
        image.writeInt(0x1000);
        image.writeInt(3);
        image.write(new byte[] { 1, 2, 3 });
        byte[] bytes = image.toByteArray();
        ByteWriter stored = new ByteWriter(4);
        stored.writeInt((int) crc(bytes, 8));
        System.arraycopy(stored.toByteArray(), 0, bytes, 4, 4);

        FirmwarePackage firmware = new FirmwarePackage(bytes);
        assertTrue(firmware.isPassed());
        // The block is re-packed with its own checksum, little-endian, in front.
        byte[] block = firmware.getBlocks().get(0);
        assertEquals((int) crc(block, 4), new DataReader(block).readFixed32());

        bytes[bytes.length - 1] ^= 1;
        assertFalse(new FirmwarePackage(bytes).isPassed());
    }

    private static long crc(byte[] bytes, int from) {
        CRC32 crc = new CRC32();
        crc.update(bytes, from, bytes.length - from);
        return crc.getValue();
    }

    @Test
    public void photoEncryptedWithANetworkKeyDecryptsOnlyWithThatKey() {
        byte[] key = UiUtils.randomBytes(16);
        byte[] data = "a photo".getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = UiUtils.encrypt(data, key);

        assertArrayEquals(data, UiUtils.decrypt(encrypted, key));
        assertFalse(Arrays.equals(encrypted, UiUtils.encrypt(data, key)));
        assertFalse(Arrays.equals(data, UiUtils.decrypt(encrypted, UiUtils.randomBytes(16))));
    }
}
