package veldenia.ambi.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import veldenia.ambi.TestApp;
import veldenia.ambi.pages.NullModelListener;
import veldenia.ambi.ui.Casa;

/** Events from the open demo network reach the page-side listeners (a page is shown meanwhile). */
@RunWith(RobolectricTestRunner.class)
public class EventDispatchTest {

    @After
    public void closeApp() {
        TestApp.close();
    }

    private Casa casa;
    private Domain domain;
    private Unit ceiling;
    private Unit hall;
    private final List<Object> seen = new ArrayList<>();

    private final NullModelListener listener = new NullModelListener() {
        @Override
        public void onUnitStateChanged(Unit unit) {
            seen.add(unit);
        }

        @Override
        public void onUnitChanged(Unit unit) {
            seen.add("changed " + unit.getDeviceId());
        }
    };

    @Before
    public void setUp() {
        casa = TestApp.start();
        Network2 demo = TestApp.openDemo(casa);
        domain = casa.getDomain();
        ceiling = demo.findUnitById(1);
        hall = demo.findUnitById(4);
    }

    private void changeLevels(float level) {
        ceiling.applyLevel(level);
        hall.applyLevel(level);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void unitChangesReachTheListenerUntilItIsRemoved() {
        domain.dispatchEvent(listener);
        changeLevels(0.5f);
        assertEquals(new HashSet<>(Arrays.asList(ceiling, hall)), new HashSet<>(seen));

        int heard = seen.size();
        domain.cancelEvent(listener);
        changeLevels(0.2f);
        assertEquals(heard, seen.size());
    }

    @Test
    public void filteredListenerHearsOnlyItsSourcesAndTypes() {
        domain.dispatchEventDelayed(listener, new Object[] {hall}, 1 << EventType.unitStateWasChanged.ordinal());
        changeLevels(0.5f);
        hall.getOwner().postEvent(EventType.unitWasChanged, hall);
        ShadowLooper.idleMainLooper();

        assertEquals(new HashSet<>(Arrays.asList(hall)), new HashSet<>(seen));
    }

    @Test
    public void eventsAreDroppedWhileTheDimmerSheetIsActive() {
        domain.dispatchEvent(listener);
        casa.getUi().obtainSheet();
        changeLevels(0.5f);
        assertTrue(seen.isEmpty());

        casa.getUi().closeSheet();
        changeLevels(0.2f);
        assertEquals(new HashSet<>(Arrays.asList(ceiling, hall)), new HashSet<>(seen));
    }
}
