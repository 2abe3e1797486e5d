package veldenia.ambi.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static veldenia.ambi.TestApp.tap;

import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;

import veldenia.ambi.TestApp;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Unit;
import veldenia.ambi.ui.Casa;
import veldenia.regent.R;

/**
 * The demo network's first tab, the unit grid: it shows the groups and units of the root cell; a
 * tap switches a unit, a double tap opens its settings, where the name is edited, or a group's
 * page; in edit mode a cell dropped beside another takes its place.
 */
@RunWith(RobolectricTestRunner.class)
public class UnitGridPageTest {

    @After
    public void closeApp() {
        TestApp.close();
    }

    private Casa casa;
    private Network2 demo;
    private GridView grid;

    @Before
    public void openDemo() {
        casa = TestApp.start();
        demo = TestApp.openDemo(casa);
        grid = casa.findViewById(R.id.unit_grid);
    }

    /** The cell's own label; a group cell holds its units' labels too. */
    private static String label(View cell) {
        ViewGroup group = (ViewGroup) cell;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i).getId() == R.id.unit_label) {
                return ((TextView) group.getChildAt(i)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void showsTheRootCellAndATapSwitchesAUnit() {
        assertEquals(3, grid.getChildCount());
        assertEquals("Living room", label(grid.getChildAt(0)));
        assertEquals("Study", label(grid.getChildAt(1)));
        View hall = grid.getChildAt(2);
        assertEquals("Hall", label(hall));
        Unit unit = demo.findUnitById(4);
        assertEquals(0f, unit.getRange(), 0f);

        GridItems.touch(hall, 1);
        assertTrue(unit.getRange() > 0);

        GridItems.touch(hall, 1);
        assertEquals(0f, unit.getRange(), 0f);
    }

    @Test
    public void unitSettingsRenameTheUnit() {
        GridItems.touch(grid.getChildAt(2), 2);
        assertTrue(casa.getUi().getCurrentPage() instanceof UnitPage);

        ((EditText) casa.findViewById(R.id.lamp_details_name)).setText("Porch");
        tap(casa, "back");

        assertEquals("Porch", demo.findUnitById(4).name());
        grid = casa.findViewById(R.id.unit_grid);
        assertEquals("Porch", label(grid.getChildAt(2)));
    }

    @Test
    public void aGroupOpensAndIsRenamed() {
        GridItems.touch(grid.getChildAt(0), 2);
        assertEquals("GroupGridPage", casa.getUi().getCurrentPage().getTag());
        tap(casa, "edit");
        ((EditText) casa.findViewById(R.id.group_name)).setText("Lounge");
        tap(casa, "done");
        assertEquals("Lounge", demo.findCellById(1).name());

        casa.onBackPressed();
        grid = casa.findViewById(R.id.unit_grid);
        assertEquals("Lounge", label(grid.getChildAt(0)));
    }

    @Test
    public void aCellDroppedBesideAnotherTakesItsPlace() {
        tap(casa, "edit");
        View livingRoom = grid.getChildAt(0);
        Object hall = ((UnitView) grid.getChildAt(2).getTag()).getNode();
        for (int action : new int[] { DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED }) {
            livingRoom.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(hall).setX(1).setY(1).setResult(true).build());
        }
        tap(casa, "done");

        assertEquals("Hall", label(grid.getChildAt(0)));
        assertEquals("Living room", label(grid.getChildAt(1)));
    }
}
