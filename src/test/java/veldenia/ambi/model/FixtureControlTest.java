package veldenia.ambi.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import veldenia.ambi.TestApp;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.DataReader;

@RunWith(RobolectricTestRunner.class)
public class FixtureControlTest {

    @After
    public void closeApp() {
        TestApp.close();
    }

    /**
     * Description packet, version 1: vendor "V", model "M", 3 state bytes and three controls, each
     * as type, bit length, default (varint) and name, then its own block where its type has one.
     */
    private static final byte[] DESCRIPTION = {
            1, 0, 1, 'V', 1, 'M', 3, 3,
            2, 8, (byte) 0xC8, 1, 0,                                  // dimmer, default 200
            3, 8, 0, 0, 4, (byte) 0x8C, 0x15, (byte) 0xE4, 0x32,      // temperature 2700..6500 K
            1, 1, 0, 0, 1, 3                                          // on/off, dimmed, element 1
    };

    /** The demo's "Reading" lamp: demo_device_102.json, state ff80 in demo.json. */
    @Test
    public void demoLampControlsPackIntoTheUnitState() {
        Unit reading = TestApp.openDemo(TestApp.start()).findUnitById(3);
        DimmerControl dimmer = reading.getFixture().getDimmerControl();
        TemperatureControl temperature = reading.getFixture().getTemperatureControl();

        assertEquals(8, temperature.getIndex());
        assertEquals(255, dimmer.packValue(reading.getState()));
        assertEquals(4607, temperature.fromLevel((int) temperature.packValue(reading.getState())));

        reading.setTemperature(3650);
        assertEquals(64, temperature.packValue(reading.getState()));
        assertEquals(255, dimmer.packValue(reading.getState()));
        reading.setTemperature(9000);
        assertEquals(255, temperature.packValue(reading.getState()));
        reading.applyLevel(0.5f);
        assertEquals(127, dimmer.packValue(reading.getState()));
        assertEquals(255, temperature.packValue(reading.getState()));
    }

    /** The import path: the packet is read, stored as the device file and loaded from it. */
    @Test
    public void descriptionPacketIsReadAndKeptInTheDeviceFile() throws Exception {
        Casa casa = TestApp.start();
        Fixture imported = new Fixture(casa, 9);
        imported.readFrom(new DataReader(DESCRIPTION));
        imported.saveToFile();
        Fixture stored = new Fixture(casa, 9);
        stored.load();

        for (Fixture fixture : new Fixture[] {imported, stored}) {
            assertEquals(3, fixture.getControls().size());
            TemperatureControl temperature = fixture.getTemperatureControl();
            FixtureControl onOff = fixture.getControls().get(2);
            assertEquals(0, fixture.getDimmerControl().getIndex());
            assertEquals(8, temperature.getIndex());
            assertEquals(2700, temperature.getMinValue());
            assertEquals(6500, temperature.getMaxValue());
            assertTrue(onOff instanceof OnOffFixtureControl);
            assertEquals(16, onOff.getIndex());
            assertEquals(1, onOff.getChannelCount());
            assertTrue(onOff.isSwitchable());
            assertEquals(200, fixture.defaultState().getByte(0));
            assertEquals(0, fixture.createOffState().getByte(0));
        }
    }

    @Test
    public void unknownOrIncompleteDescriptionsFallBack() throws Exception {
        Casa casa = TestApp.start();
        byte[] packet = {1, 0, 1, 'V', 1, 'M', 2, 2,
                (byte) 0xFE, 4, 0, 0, (byte) 0x82, 9, 9,              // unknown type, read-only, 2-byte block
                2, 8, 0, 0};                                          // dimmer
        Fixture fixture = new Fixture(casa, 2);
        fixture.readFrom(new DataReader(packet));

        assertTrue(fixture.getControls().get(0) instanceof UnknownControl);
        assertTrue(fixture.getControls().get(0).isReadOnly());
        assertEquals(4, fixture.getDimmerControl().getIndex());
        assertNull(FixtureControl.fromJson(casa, new JSONObject("{\"type\":\"none\"}")));
        TemperatureControl unset = (TemperatureControl) FixtureControl.fromJson(casa,
                new JSONObject("{\"type\":\"temperature\",\"length\":8}"));
        assertEquals(2700, unset.getMinValue());
        assertEquals(6500, unset.getMaxValue());
    }
}
