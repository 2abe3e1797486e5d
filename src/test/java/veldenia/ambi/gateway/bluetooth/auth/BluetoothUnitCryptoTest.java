package veldenia.ambi.gateway.bluetooth.auth;

import static org.junit.Assert.assertArrayEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import veldenia.ambi.TestApp;
import veldenia.ambi.util.CmacCipher;
import veldenia.ambi.util.UiUtils;

import java.lang.reflect.Field;

/**
 * Incoming data of the extended protocol: counter, AES-CTR payload, CMAC. Only a counter that
 * moves forward by less than 100 and a matching CMAC let the payload through, decrypted.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothUnitCryptoTest {

    @After
    public void closeApp() {
        TestApp.close();
    }

    private static final byte[] KEY = UiUtils.hexToBytes("2b7e151628aed2a6abf7158809cf4f3c");
    private static final byte[] NONCE = UiUtils.hexToBytes("000102030405060708090a0b0c0d0e0f");
    private static final byte[] PLAIN = {1, 2, 3, 4, 5};
    private BluetoothUnit unit;

    @Before
    public void setUp() throws Exception {
        unit = new BluetoothUnit(TestApp.start().getBluetoothConnector());
        // The version message of the handshake: protocol 2, MTU 23, unit 7, flags 0, the nonce.
        byte[] version = new byte[23];
        version[0] = 1;
        version[1] = 2;
        version[2] = 23;
        version[4] = 7;
        System.arraycopy(NONCE, 0, version, 7, 16);
        unit.receiveData(version);
        // The session key comes from the ECDH exchange with the device.
        Field key = BluetoothUnit.class.getDeclaredField("sessionKey");
        key.setAccessible(true);
        key.set(unit, KEY);
    }

    private static byte[] packet(int counter, boolean goodTag) throws Exception {
        byte[] buf = new byte[4 + PLAIN.length + 16];
        UiUtils.writeInt(buf, 0, counter);
        System.arraycopy(PLAIN, 0, buf, 4, PLAIN.length);
        byte[] iv = NONCE.clone();
        UiUtils.writeInt(iv, 0, counter);
        CmacCipher.ctrEncrypt(KEY, iv, buf, 4, PLAIN.length);
        CmacCipher cmac = new CmacCipher(KEY);
        cmac.update(buf, 0, 4 + PLAIN.length);
        byte[] tag = new byte[16];
        cmac.finish(tag);
        if (!goodTag) {
            tag[0] ^= 1;
        }
        System.arraycopy(tag, 0, buf, 4 + PLAIN.length, 16);
        return buf;
    }

    @Test
    public void validPacketIsDecryptedAndItsCounterCannotBeReplayed() throws Exception {
        byte[] first = packet(1, true);
        assertArrayEquals(PLAIN, unit.transformData(first.clone()));
        // Refused data is passed on as it came.
        assertArrayEquals(first, unit.transformData(first.clone()));
        assertArrayEquals(PLAIN, unit.transformData(packet(2, true)));
    }

    @Test
    public void wrongTagOrTooLargeCounterStepIsRejected() throws Exception {
        byte[] badTag = packet(1, false);
        assertArrayEquals(badTag, unit.transformData(badTag.clone()));
        byte[] farAhead = packet(100, true);
        assertArrayEquals(farAhead, unit.transformData(farAhead.clone()));
        // Neither moved the counter, so the next packet in order still passes.
        assertArrayEquals(PLAIN, unit.transformData(packet(1, true)));
    }
}
