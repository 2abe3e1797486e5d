package veldenia.ambi.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import veldenia.ambi.TestApp;
import veldenia.ambi.ui.Casa;

@RunWith(RobolectricTestRunner.class)
public class SmartSwitchTest {

    private Casa casa;
    private Network2 demo;
    private Unit ceiling;

    @Before
    public void setUp() {
        casa = TestApp.start();
        demo = TestApp.openDemo(casa);
        ceiling = demo.findUnitById(1);
    }

    @Test
    public void switchSurvivesTheNetworkJson() {
        SmartSwitch original = new SmartSwitch(ceiling, ControlActionType.ControlActionTypeCycleScenes);
        original.setParameter(ActionParameter.ActionParameterSceneList,
                Arrays.asList(demo.findSceneById(1), demo.findSceneById(2)));
        original.setParameter(ActionParameter.ActionParameterFadeTime, 25);
        original.setParameter(ActionParameter.ActionParameterIncludeOffUnits, false);
        ceiling.setSmartSwitch(original);

        Network2 copy = casa.getDomain().createNetwork();
        copy.copyFrom(demo);
        Unit restored = copy.findUnitById(1);
        SmartSwitch loaded = restored.getSmartSwitch();

        assertEquals(ControlActionType.ControlActionTypeCycleScenes, loaded.getType());
        assertEquals(25, loaded.getFadeTime());
        assertSame(copy.findSceneById(2), loaded.getScenes().get(1));
        assertArrayEquals(original.toBinary(), loaded.toBinary());
        assertSame(restored, loaded.getOwner());
    }

    /** What the switch settings page does: edit a copy, and Done stores it on the unit. */
    @Test
    public void editedCopyIsStoredOnItsUnit() {
        SmartSwitch current = new SmartSwitch(ceiling, ControlActionType.ControlActionTypeNone);
        ceiling.setSmartSwitch(current);
        SmartSwitch edited = current.emptyControl();
        edited.setType(ControlActionType.ControlActionTypeDimAndSave);
        edited.updateTargetId(ceiling);

        assertNotSame(current, ceiling.getSmartSwitch());
        assertEquals(ControlActionType.ControlActionTypeDimAndSave, ceiling.getSmartSwitch().getType());
    }

    @Test
    public void wireTypeFollowsTheConfigNumbering() {
        assertEquals(SmartSwitchMode.SmartSwitchDimAndSave, SmartSwitch.toSwitchType(ControlActionType.ControlActionTypeDimAndSave));
        assertEquals(SmartSwitchMode.SmartSwitchCycleScenes, SmartSwitch.toSwitchType(ControlActionType.ControlActionTypeCycleScenes));
        assertEquals(SmartSwitchMode.SmartSwitchNone, SmartSwitch.toSwitchType(ControlActionType.ControlActionTypeNone));
        assertEquals(11, SmartSwitch.toSwitchType(ControlActionType.ControlActionTypePresence).ordinal());
        assertEquals(19, SmartSwitch.toSwitchType(ControlActionType.ControlActionTypeEmergency).ordinal());
        assertEquals(3, new SmartSwitch(ceiling, ControlActionType.ControlActionTypeCycleScenes).toBinary()[0]);
    }
}
