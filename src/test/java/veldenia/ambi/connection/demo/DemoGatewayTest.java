package veldenia.ambi.connection.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import veldenia.ambi.TestApp;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.RegularScene;
import veldenia.ambi.model.SceneMember;
import veldenia.ambi.model.Unit;

@RunWith(RobolectricTestRunner.class)
public class DemoGatewayTest {

    @Test
    public void sceneSwitchedOnComesBackAsTheUnitsReportedStates() {
        Network2 demo = TestApp.openDemo(TestApp.start());
        RegularScene evening = (RegularScene) demo.getSceneByName("Evening");
        Unit hall = demo.findUnitById(4);
        String hallBefore = hall.getState().toHex();

        evening.apply();
        shadowOf(demo.getHandler().getLooper()).idle();

        assertEquals(3, evening.getMembers().size());
        for (SceneMember member : evening.getMembers()) {
            Unit unit = member.getFixture();
            assertEquals(member.getState().toHex(), unit.getState().toHex());
            assertEquals(evening.getSceneId(), unit.getScene());
            assertTrue(unit.isOnline());
        }
        // a unit outside the scene keeps its state
        assertEquals(hallBefore, hall.getState().toHex());
    }
}
