package veldenia.ambi.pages;

import static org.junit.Assert.assertEquals;
import static veldenia.ambi.TestApp.tap;

import android.view.DragEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import veldenia.ambi.TestApp;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.SceneEvent;
import veldenia.ambi.ui.Casa;
import veldenia.regent.R;

/**
 * More, Schedules lists the network's events in their order; in edit mode a row dragged by its
 * handle onto another moves there, and Done writes the new order to the network. Outside edit
 * mode a long press offers Delete, which takes the event off the network.
 */
@RunWith(RobolectricTestRunner.class)
public class SchedulePageTest {

    @After
    public void closeApp() {
        TestApp.close();
    }

    private static List<String> titles(LinearLayout rows) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.event_item_title)).getText().toString());
        }
        return titles;
    }

    private static List<String> titles(List<SceneEvent> events) {
        List<String> titles = new ArrayList<>();
        for (SceneEvent event : events) {
            titles.add(event.describe());
        }
        return titles;
    }

    /** A drag of the item, as the window delivers it, dropped on the centre of the target view. */
    private static void drop(View window, Object item, View target) {
        int[] at = new int[2];
        target.getLocationInWindow(at);
        for (int action : new int[] { DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED }) {
            window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(item)
                    .setX(at[0] + target.getWidth() / 2f).setY(at[1] + target.getHeight() / 2f).build());
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listsTheEventsAndADraggedRowKeepsItsNewPlace() {
        Casa casa = TestApp.start();
        Network2 demo = TestApp.openDemo(casa);
        tap(casa, R.id.tab_more);
        tap(casa, R.id.more_schedules);
        LinearLayout rows = casa.findViewById(R.id.schedule_event_container);
        assertEquals(Arrays.asList("Bright@100%", "Evening@100%", "All off@100%"), titles(rows));

        tap(casa, "edit");
        assertEquals(View.VISIBLE, rows.getChildAt(2).findViewById(R.id.event_move).getVisibility());
        drop(casa.getWindow().getDecorView(), rows.getChildAt(2).getTag(), rows.getChildAt(0));

        List<String> moved = Arrays.asList("All off@100%", "Bright@100%", "Evening@100%");
        assertEquals(moved, titles(rows));
        // The network keeps its order until Done.
        assertEquals("Bright@100%", demo.getEventList().get(0).describe());
        tap(casa, "done");
        assertEquals(moved, titles(demo.getEventList()));
    }

    @Test
    public void deleteFromTheLongPressMenuTakesTheEventOffTheNetwork() {
        Casa casa = TestApp.start();
        Network2 demo = TestApp.openDemo(casa);
        tap(casa, R.id.tab_more);
        tap(casa, R.id.more_schedules);
        LinearLayout rows = casa.findViewById(R.id.schedule_event_container);

        rows.getChildAt(1).performLongClick();
        ShadowLooper.idleMainLooper();
        tap(ShadowDialog.getLatestDialog().findViewById(R.string.btn_delete));

        List<String> left = Arrays.asList("Bright@100%", "All off@100%");
        assertEquals(left, titles(rows));
        assertEquals(left, titles(demo.getEventList()));
    }
}
