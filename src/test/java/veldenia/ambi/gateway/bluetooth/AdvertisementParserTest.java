package veldenia.ambi.gateway.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import veldenia.ambi.TestApp;
import veldenia.ambi.model.FirmwareGrade;
import veldenia.ambi.model.MacAddress;

/**
 * A unit's advertisement (manufacturer data 0x5ACA) updates the known device: unit id, grade and
 * the 16-bit version field, whose meaning the flags select.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertisementParserTest {

    @After
    public void closeApp() {
        TestApp.close();
    }

    private static final MacAddress MAC = MacAddress.parse("a0b1c2d3e4f5");
    private BluetoothConnector connector;
    private BluetoothDevice device;

    @Before
    public void setUp() {
        connector = TestApp.start().getBluetoothConnector();
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("A0:B1:C2:D3:E4:F5");
    }

    private void advertise(int version, int flags) {
        byte[] mac = MAC.getBytes();
        connector.handleScanResult(device, -60, new byte[] {2, 1, 6, 26, (byte) 0xff, 0x5a, (byte) 0xca,
                mac[0], mac[1], mac[2], mac[3], mac[4], mac[5],
                0, 100, 3, (byte) (version >> 8), (byte) version, 0,
                0, 0, 0, 0, 0, 0, 7, 0, 0, (byte) (flags >> 8), (byte) flags});
    }

    @Test
    public void deviceAdvertIsRecordedWithUnitIdGradeAndFirmware() {
        advertise(0x1500, DeviceFlag.DeviceFlagExtended.getValue());
        BluetoothGatewayDevice found = connector.findByIdentity(MAC);
        assertEquals(7, found.getUnitCount());
        assertEquals(0x1500, found.getErrorCount());
        assertEquals(FirmwareGrade.FirmwareGradeExtended, found.getCompatibility());
        assertFalse(found.isScanning());
    }

    @Test
    public void oldFirmwareHoldsTheMasterKeyAndTheVendorFlagGivesTheVendorFirmware() {
        advertise(0x1400, 0);
        assertTrue(connector.findByIdentity(MAC).isScanning());
        advertise(0x0203, DeviceFlag.DeviceFlagVendorFirmwareVersion.getValue());
        BluetoothGatewayDevice found = connector.findByIdentity(MAC);
        assertEquals(0x0203, found.getRssi());
        assertEquals(0x1400, found.getErrorCount());
    }
}
