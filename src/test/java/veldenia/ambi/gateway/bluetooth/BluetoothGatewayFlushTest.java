package veldenia.ambi.gateway.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothGattCharacteristic;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import veldenia.ambi.TestApp;
import veldenia.ambi.connection.GatewayState;
import veldenia.ambi.gateway.bluetooth.command.CommandGateway;
import veldenia.ambi.gateway.bluetooth.command.CommandType;
import veldenia.ambi.gateway.bluetooth.command.HandshakeConnector;
import veldenia.ambi.model.MacAddress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * A flush of the legacy gateway writes its queued commands to the state characteristic: a newer
 * command replaces a queued one of its kind, and commands that need a reply go in a packet of
 * their own.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothGatewayFlushTest {

    @After
    public void closeApp() {
        TestApp.close();
    }

    static class RecordingCharacteristic extends BluetoothGattCharacteristic {
        final List<byte[]> values = new ArrayList<>();

        RecordingCharacteristic() {
            super(UUID.randomUUID(), PROPERTY_WRITE | PROPERTY_NOTIFY, PERMISSION_WRITE);
        }

        @Override
        public boolean setValue(byte[] value) {
            values.add(value.clone());
            return super.setValue(value);
        }
    }

    @Test
    public void newestCommandOfAKindIsSentAndRepliedCommandsGoSeparately() {
        BluetoothConnector connector = TestApp.start().getBluetoothConnector();
        HandshakeConnector device = new HandshakeConnector(MacAddress.parse("a0b1c2d3e4f5"), connector);
        CommandGateway gateway = new CommandGateway(connector, device);
        device.setConnectionState(ConnectionState.ConnectionOpened);
        RecordingCharacteristic characteristic = new RecordingCharacteristic();
        BluetoothGateway base = gateway;
        base.stateCharacteristic = characteristic;

        gateway.setLevel(0.2f, null);
        gateway.executeExtendedUpgrade(0x1234);
        gateway.setTemperature(2700, null);
        gateway.setLevel(1f, null);
        base.performFlush();

        assertEquals(2, characteristic.values.size());
        byte[] plain = characteristic.values.get(0);
        // Visitor header slot, then the all-units temperature 2700 K as 2700 / 50 = 54 and the
        // last level only, 255.
        assertEquals(14, plain.length);
        assertArrayEquals(new byte[] {(byte) 244, (byte) (CommandType.CommandTypeAllUnitsTemperature.ordinal() | 0x40)},
                Arrays.copyOfRange(plain, 4, 6));
        assertArrayEquals(new byte[] {(byte) 200, 54, (byte) 244, (byte) (CommandType.CommandTypeAllUnitsLevel.ordinal() | 0x40)},
                Arrays.copyOfRange(plain, 7, 11));
        assertArrayEquals(new byte[] {(byte) 200, (byte) 255}, Arrays.copyOfRange(plain, 12, 14));

        byte[] priority = characteristic.values.get(1);
        assertEquals(16, priority.length);
        assertEquals((byte) 251, priority[4]);
        assertEquals((byte) (CommandType.button3PressedType.ordinal() | 0x40), priority[5]);
        // The sequence numbers follow each other in the order the commands were queued.
        assertEquals((plain[6] & 0xff), (priority[6] & 0xff) % 255 + 1);
        assertArrayEquals(new byte[] {0x34, 0x12, 0, 0, 0, 0, 0, 0}, Arrays.copyOfRange(priority, 8, 16));
    }

    @Test
    public void linkOpenedBeforeTheDeviceHasANetworkStillAuthenticates() {
        BluetoothConnector connector = TestApp.start().getBluetoothConnector();
        HandshakeConnector device = new HandshakeConnector(MacAddress.parse("a0b1c2d3e4f5"), connector);
        CommandGateway gateway = new CommandGateway(connector, device);

        device.requestStatus();

        assertEquals(GatewayState.GatewayStateAuthenticated, gateway.getGatewayState());
    }
}
