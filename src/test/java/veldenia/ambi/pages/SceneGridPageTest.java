package veldenia.ambi.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static veldenia.ambi.TestApp.tap;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import veldenia.ambi.TestApp;
import veldenia.ambi.model.CircadianProfile;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.RegularScene;
import veldenia.ambi.model.Scene2;
import veldenia.ambi.ui.Casa;
import veldenia.regent.R;

/**
 * The demo network's scenes tab: a tap on a scene sets its units to the scene's states; in edit
 * mode a tap opens the scene, whose settings (name, circadian profile) reach the scene once the
 * scene page's Done saves it as a new revision; Add makes a scene that Done stores in the network.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneGridPageTest {

    @After
    public void closeApp() {
        TestApp.close();
    }

    private Casa casa;
    private Network2 demo;

    @Before
    public void openScenes() {
        casa = TestApp.start();
        demo = TestApp.openDemo(casa);
        tap(casa, R.id.tab_scenes);
    }

    /**
     * The scene tile at this position, once the grid shows: a rebuilt grid (edit mode rebuilds the
     * page) is hidden and shown again 10 ms later through the domain's handler.
     */
    private View tile(int position) {
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        TestApp.idle(casa);
        return ((GridView) casa.findViewById(R.id.unit_grid)).getChildAt(position);
    }

    private String label(int position) {
        return ((TextView) tile(position).findViewById(R.id.unit_label)).getText().toString();
    }

    /** The dialog shown under this tag. */
    private AlertDialog dialog(String tag) {
        return (AlertDialog) ((DialogFragment) casa.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Types the name into the profile editor's name dialog and presses this button. */
    private void nameProfile(String name, int button) {
        AlertDialog names = dialog("ProfileName");
        ((EditText) names.findViewById(R.id.scene_name)).setText(name);
        tap(names.getButton(button));
    }

    /** The names the profile list's rows show. */
    private List<String> profileRows() {
        ViewGroup list = casa.findViewById(R.id.scene_selector);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.scene_list_item_label)).getText().toString());
        }
        return names;
    }

    @Test
    public void aTapActivatesTheScene() {
        assertEquals("Evening", label(1));
        assertEquals(1f, demo.findUnitById(1).getRange(), 0.01f);
        String hall = demo.findUnitById(4).getState().toHex();

        tap(tile(1));
        TestApp.idle(casa);

        // Evening dims the ceiling to 0x40 and the table to 0x80, as the demo gateway reports
        // back with the scene; the hall, outside the scene, keeps its state.
        assertEquals(0x40 / 255f, demo.findUnitById(1).getRange(), 0.01f);
        assertEquals(0x80 / 255f, demo.findUnitById(2).getRange(), 0.01f);
        assertEquals(2, demo.findUnitById(2).getScene());
        assertEquals(hall, demo.findUnitById(4).getState().toHex());
    }

    @Test
    public void sceneSettingsRenameTheScene() {
        tap(casa, "edit");
        tap(tile(1));
        ActionMenuView toolbar = casa.findViewById(R.id.toolbar);
        tap(toolbar.getMenu().findItem(R.id.scene_settings).getActionView());

        ((EditText) casa.findViewById(R.id.scene_setting_name)).setText("Dinner");
        // Only Done on the scene page stores the edit.
        assertEquals("Evening", demo.findSceneById(2).name());
        tap(casa, "list");
        tap(casa, "done");

        assertEquals("Dinner", demo.findSceneById(2).name());
        assertEquals(2, demo.findSceneById(2).getRevision());
        assertEquals("Dinner", label(1));
    }

    /** The new scene holds the root cell's lamp (the hall) once Select all picks it. */
    @Test
    public void doneStoresANewSceneWhoseTileActivatesIt() {
        tap(casa, "edit");
        tap(casa, "add");
        RecyclerView types = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list_view);
        ((EditText) types.findViewById(R.id.scene_name)).setText("Night");
        tap(types.getChildAt(1));
        // The scene page opens 100 ms later, through the domain's handler.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        TestApp.idle(casa);
        ActionMenuView toolbar = casa.findViewById(R.id.toolbar);
        tap(toolbar.getMenu().findItem(R.id.scene_select_all).getActionView());
        tap(casa, "done");

        Scene2 night = demo.getSceneByName("Night");
        assertEquals(4, night.getSceneId());
        assertEquals("Night", label(3));
        tap(casa, "done");
        tap(tile(3));
        TestApp.idle(casa);
        assertEquals(4, demo.findUnitById(4).getScene());
    }

    /** On a tablet the scene opens in the main page's pane, over the scene grid; Done closes it. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void aTabletOpensTheSceneInTheMainPane() {
        tap(casa, "edit");
        tap(tile(1));
        FragmentManager pane = casa.getUi().getMainPage().getChildFragmentManager();
        assertTrue(pane.findFragmentById(R.id.main) instanceof ScenePage);

        tap(casa, "done");
        assertTrue(pane.findFragmentById(R.id.main) instanceof SceneGridPage);
    }

    /**
     * The circadian settings' profile button opens the network's profiles: Add makes one and opens
     * its curve editor (its name left unasked), where a long press adds a point; the list's delete
     * question names it as the list does; back on the settings the profile is picked for the scene.
     */
    @Test
    public void circadianSettingsMakeEditAndPickAProfile() {
        tap(casa, "edit");
        tap(tile(1));
        ActionMenuView toolbar = casa.findViewById(R.id.toolbar);
        tap(toolbar.getMenu().findItem(R.id.scene_circadian).getActionView());
        tap(casa, "profiles");
        tap(casa, "add");
        CircadianProfile made = demo.getProfiles().get(0);
        int points = made.getGraph().size();
        tap(dialog("ProfileName").getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(casa.getUi().getCurrentPage() instanceof CircadianEditPage);
        View plot = casa.findViewById(R.id.graph_page_graph);
        long now = SystemClock.uptimeMillis();
        plot.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, plot.getWidth() / 2f, plot.getHeight() / 2f, 0));
        plot.performLongClick();
        tap(casa, "done");
        assertEquals(points + 1, made.getGraph().size());
        // On the list, its long press asks to delete it as the list names it, without a name.
        casa.getWindow().getDecorView().findViewWithTag(made).performLongClick();
        assertEquals(casa.getString(R.string.msg_deleteProfile, ""), ((TextView) dialog("DeleteProfile").findViewById(android.R.id.message)).getText().toString());
        tap(dialog("DeleteProfile").getButton(DialogInterface.BUTTON_NEGATIVE));
        tap(casa, "back");

        tap(casa, made);
        tap(casa, "done");
        assertEquals(0, ((RegularScene) demo.findSceneById(2)).getPriority());
        tap(casa, "done");

        assertEquals(made.getId(), ((RegularScene) demo.findSceneById(2)).getPriority());
    }

    /**
     * Add asks the new profile's name in its editor, whose name button renames it and saves a
     * named copy; the list's Copy adds a copy of a picked profile, and a long press on a profile
     * deletes it once confirmed.
     */
    @Test
    public void circadianProfilesAreNamedCopiedAndDeleted() {
        tap(casa, "edit");
        tap(tile(1));
        tap(((ActionMenuView) casa.findViewById(R.id.toolbar)).getMenu().findItem(R.id.scene_circadian).getActionView());
        tap(casa, "profiles");
        tap(casa, "add");
        nameProfile("Ofice", DialogInterface.BUTTON_POSITIVE);
        tap(casa, "name");
        nameProfile("Office", DialogInterface.BUTTON_POSITIVE);
        TextView title = casa.getSupportActionBar().getCustomView().findViewById(R.id.actionBarTitle);
        assertEquals("Office", title.getText().toString());
        tap(casa, "name");
        nameProfile("Evening", DialogInterface.BUTTON_NEUTRAL);
        tap(casa, "done");
        assertEquals(Arrays.asList("Office", "Evening"), profileRows());

        tap(casa, "copy");
        tap(casa, demo.getProfiles().get(1));
        tap(casa, "done");
        assertEquals(Arrays.asList("Office", "Evening", "Evening"), profileRows());

        casa.getWindow().getDecorView().findViewWithTag(demo.getProfiles().get(0)).performLongClick();
        tap(dialog("DeleteProfile").getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(Arrays.asList("Evening", "Evening"), profileRows());
    }

    /**
     * The fade time row shows once a daylight mode is picked; the fade time page detaches the
     * daylight page on a phone, and the page keeps its scene.
     */
    @Test
    public void daylightSettingsSetTheSceneFadeTime() {
        tap(casa, "edit");
        tap(tile(1));
        ActionMenuView toolbar = casa.findViewById(R.id.toolbar);
        tap(toolbar.getMenu().findItem(R.id.scene_daylight).getActionView());
        tap(casa, R.id.scene_daylight_mode);
        tap(ShadowDialog.getLatestDialog().findViewById(R.string.daylight_mode3));
        tap(casa, R.id.scene_daylight_fade);
        IntervalPickerPage picker = (IntervalPickerPage) casa.getUi().getCurrentPage();
        NumberPicker minutes = casa.findViewById(R.id.minute_selector);
        NumberPicker seconds = casa.findViewById(R.id.seconds_selector);
        minutes.setValue(1);
        seconds.setValue(30);
        picker.onValueChange(seconds, 0, 30);
        tap(casa, "done");
        tap(casa, "list");
        tap(casa, "done");

        assertEquals(90, ((RegularScene) demo.findSceneById(2)).getDurationMs());
    }
}
