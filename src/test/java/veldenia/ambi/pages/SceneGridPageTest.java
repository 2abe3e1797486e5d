package veldenia.ambi.pages;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import veldenia.ambi.TestApp;
import veldenia.ambi.model.CircadianProfile;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.RegularScene;
import veldenia.ambi.ui.Casa;
import veldenia.regent.R;

/**
 * The demo network's scenes tab: a tap on a scene sets its units to the scene's states; in edit
 * mode a tap opens the scene, whose settings (name, circadian profile) reach the scene once the
 * scene page's Done saves it.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneGridPageTest {
    private Casa casa;
    private Network2 demo;
    private GridView grid;

    @Before
    public void openScenes() {
        casa = TestApp.start();
        demo = TestApp.openDemo(casa);
        tap(casa.findViewById(R.id.tab_scenes));
        grid = casa.findViewById(R.id.unit_grid);
    }

    private void tap(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private void tap(String tag) {
        tap(casa.getWindow().getDecorView().findViewWithTag(tag));
    }

    private String label(int position) {
        return ((TextView) grid.getChildAt(position).findViewById(R.id.unit_label)).getText().toString();
    }

    @Test
    public void aTapActivatesTheScene() {
        assertEquals("Evening", label(1));
        assertEquals(1f, demo.findUnitById(1).getRange(), 0.01f);

        tap(grid.getChildAt(1));

        // Evening dims the ceiling to 0x40 and the table to 0x80.
        assertEquals(0x40 / 255f, demo.findUnitById(1).getRange(), 0.01f);
        assertEquals(0x80 / 255f, demo.findUnitById(2).getRange(), 0.01f);
    }

    @Test
    public void sceneSettingsRenameTheScene() {
        tap("edit");
        tap(grid.getChildAt(1));
        ActionMenuView toolbar = casa.findViewById(R.id.toolbar);
        tap(toolbar.getMenu().findItem(R.id.scene_settings).getActionView());

        ((EditText) casa.findViewById(R.id.scene_setting_name)).setText("Dinner");
        // Only Done on the scene page stores the edit.
        assertEquals("Evening", demo.findSceneById(2).name());
        tap("list");
        tap("done");

        assertEquals("Dinner", demo.findSceneById(2).name());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        grid = casa.findViewById(R.id.unit_grid);
        assertEquals("Dinner", label(1));
    }

    @Test
    public void circadianSettingsPickTheSceneProfile() {
        CircadianProfile office = new CircadianProfile(demo);
        office.setId(3);
        office.setName("Office");
        demo.addCircadianProfile(office);
        tap("edit");
        tap(grid.getChildAt(1));
        ActionMenuView toolbar = casa.findViewById(R.id.toolbar);
        tap(toolbar.getMenu().findItem(R.id.scene_circadian).getActionView());

        tap(casa.getWindow().getDecorView().findViewWithTag(office));
        tap("done");
        assertEquals(0, ((RegularScene) demo.findSceneById(2)).getPriority());
        tap("done");

        assertEquals(3, ((RegularScene) demo.findSceneById(2)).getPriority());
    }

    /** The fade time page detaches the daylight page on a phone; the page keeps its scene. */
    @Test
    public void daylightSettingsSetTheSceneFadeTime() {
        tap("edit");
        tap(grid.getChildAt(1));
        ActionMenuView toolbar = casa.findViewById(R.id.toolbar);
        tap(toolbar.getMenu().findItem(R.id.scene_daylight).getActionView());
        tap(casa.findViewById(R.id.scene_daylight_fade));
        IntervalPickerPage picker = (IntervalPickerPage) casa.getUi().getCurrentPage();
        NumberPicker minutes = casa.findViewById(R.id.minute_selector);
        NumberPicker seconds = casa.findViewById(R.id.seconds_selector);
        minutes.setValue(1);
        seconds.setValue(30);
        picker.onValueChange(seconds, 0, 30);
        tap("done");
        tap("list");
        tap("done");

        assertEquals(90, ((RegularScene) demo.findSceneById(2)).getDurationMs());
    }
}
