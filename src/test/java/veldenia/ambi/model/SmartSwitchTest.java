package veldenia.ambi.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import veldenia.ambi.TestApp;
import veldenia.ambi.ui.Casa;

@RunWith(RobolectricTestRunner.class)
public class SmartSwitchTest {

    @After
    public void closeApp() {
        TestApp.close();
    }

    @Test
    public void switchSurvivesTheNetworkJson() {
        Casa casa = TestApp.start();
        Network2 demo = TestApp.openDemo(casa);
        Unit ceiling = demo.findUnitById(1);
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
        // On the wire the type is the config number: cycle scenes is 3.
        assertEquals(3, loaded.toBinary()[0]);
        assertSame(restored, loaded.getOwner());
    }
}
