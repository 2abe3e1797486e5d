package veldenia.ambi.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static veldenia.ambi.TestApp.tap;

import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowLooper;

import veldenia.ambi.TestApp;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Unit;
import veldenia.ambi.ui.Casa;
import veldenia.regent.R;

/**
 * The demo network's first tab, the unit grid: it shows the groups and units of the root cell; a
 * tap switches a unit, a double tap opens its settings, where the name is edited, or a group's
 * page; a group's cell shows its lamps in the group's order; in edit mode a cell dropped beside
 * another takes its place at once.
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

    /** The names of the lamps a group cell shows, in the order it shows them. */
    private static String lamps(View cell) {
        StringBuilder names = new StringBuilder();
        GridView lamps = cell.findViewById(R.id.group_grid);
        for (int i = 0; i < lamps.getChildCount(); i++) {
            names.append(i > 0 ? ", " : "").append(((UnitView) lamps.getChildAt(i).getTag()).m_unit.name());
        }
        return names.toString();
    }

    /** A finger drags the cell in edit mode (down and move) and lets go on the edge of the other view. */
    private static void drag(View cell, View onto) {
        long time = SystemClock.uptimeMillis();
        cell.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 50, 0));
        cell.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 150, 50, 0));
        Object node = ((UnitView) cell.getTag()).getNode();
        for (int action : new int[] { DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED }) {
            onto.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(node).setX(1).setY(1).setResult(true).build());
        }
        ShadowLooper.idleMainLooper();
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

        TestApp.touch(hall, 1);
        assertTrue(unit.getRange() > 0);

        TestApp.touch(hall, 1);
        assertEquals(0f, unit.getRange(), 0f);
    }

    @Test
    public void unitSettingsRenameTheUnit() {
        TestApp.touch(grid.getChildAt(2), 2);
        assertTrue(casa.getUi().getCurrentPage() instanceof UnitPage);

        ((EditText) casa.findViewById(R.id.lamp_details_name)).setText("Porch");
        tap(casa, "back");

        assertEquals("Porch", demo.findUnitById(4).name());
        grid = casa.findViewById(R.id.unit_grid);
        assertEquals("Porch", label(grid.getChildAt(2)));
    }

    @Test
    public void aGroupOpensAndIsRenamed() {
        TestApp.touch(grid.getChildAt(0), 2);
        assertEquals("GroupGridPage", casa.getUi().getCurrentPage().getTag());
        tap(casa, "edit");
        ((EditText) casa.findViewById(R.id.group_name)).setText("Lounge");
        tap(casa, "done");
        assertEquals("Lounge", demo.findCellById(1).name());

        casa.onBackPressed();
        grid = casa.findViewById(R.id.unit_grid);
        assertEquals("Lounge", label(grid.getChildAt(0)));
    }

    /** The keyboard's Done on the group's name field stores the typed name. */
    @Test
    public void theKeyboardsDoneStoresTheGroupsName() {
        TestApp.touch(grid.getChildAt(0), 2);
        tap(casa, "edit");
        EditText name = casa.findViewById(R.id.group_name);
        name.setText("Lounge");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Lounge", demo.findCellById(1).name());
    }

    @Test
    public void aCellDroppedBesideAnotherTakesItsPlaceAtOnce() {
        tap(casa, "edit");
        drag(grid.getChildAt(2), grid.getChildAt(0));

        // shown while still editing
        assertEquals("Hall", label(grid.getChildAt(0)));
        assertEquals("Living room", label(grid.getChildAt(1)));
        tap(casa, "done");
        assertEquals("Hall", label(grid.getChildAt(0)));
    }

    @Test
    public void aGroupsCellShowsItsLampsInTheGroupsOrder() {
        assertEquals("Ceiling, Table", lamps(grid.getChildAt(0)));
        TestApp.touch(grid.getChildAt(0), 2);
        tap(casa, "edit");
        GridView group = casa.getUi().getCurrentPage().getView().findViewById(R.id.unit_grid);
        drag(group.getChildAt(1), group.getChildAt(0));
        tap(casa, "done");
        tap(casa, "close");

        grid = casa.findViewById(R.id.unit_grid);
        assertEquals("Table, Ceiling", lamps(grid.getChildAt(0)));
    }
}
