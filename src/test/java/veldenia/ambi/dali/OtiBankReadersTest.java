package veldenia.ambi.dali;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import veldenia.ambi.model.DeviceProperties;

/**
 * The OTi memory bank readers: banks 29 (settings), 30 (fade rate) and 36 (power limits), values
 * big-endian. Values at the top of their range mean "not available" and leave the stored value
 * alone.
 */
@RunWith(RobolectricTestRunner.class)
public class OtiBankReadersTest {

    // A device whose unit holds no memory bank yet.
    private final DaliDevice device = new DaliDevice(null, 0);
    private final OtiDriver driver = OtiDriver.create(device);
    private final DeviceProperties details = device.getDetails();

    @Test
    public void settingsBankGivesTimerInSecondsAndTwoChannelBytes() {
        new SettingsReader(driver).onResponse(new byte[] {0, 0, 5, 7, 9});
        assertEquals(300, details.slots.seconds);
        assertEquals(7, details.fixtures.first);
        assertEquals(9, details.fixtures.second);

        new SettingsReader(driver).onResponse(new byte[] {(byte) 0xff, (byte) 0xff, (byte) 0xfe, 1, 2});
        assertEquals(300, details.slots.seconds);
        assertEquals(1, details.fixtures.first);
    }

    @Test
    public void fadeRateIsConvertedFromSixtyFourthsToMilliseconds() {
        new DimmingReader(driver).onResponse(new byte[] {0, 1, 0});
        assertEquals(4000, details.accessControl.level);
        new DimmingReader(driver).onResponse(new byte[] {(byte) 0xff, (byte) 0xff, (byte) 0xff});
        assertEquals(4000, details.accessControl.level);
    }

    @Test
    public void unavailablePowerLimitKeepsThePreviousValue() {
        new LimitsReader(driver).onResponse(new byte[] {0, 0, 1, 2, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff});
        assertEquals(0x0102, details.accessControl.min);
        assertEquals(-1, details.accessControl.max);
    }
}
